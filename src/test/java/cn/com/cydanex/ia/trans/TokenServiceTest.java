/*
 * Runs TokenService against a TokenServer started by the test. Each test obtains a client key with
 * getClientKey, then calls the instance methods and checks return codes and reply attributes; the
 * server is closed after each test.
 */
package cn.com.cydanex.ia.trans;

import cn.com.cydanex.ia.bean.Result;
import cn.com.cydanex.ia.message.RSAUtils;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import static org.junit.Assert.*;

public class TokenServiceTest {
    static final String SN = "SN00000000000001";
    final TokenServer server;
    final String publicKey;

    public TokenServiceTest() throws IOException {
        // The server is created with port 0, and the tests ask it for its port through getPort.
        server = new TokenServer(0);
        Properties conf = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/conf.properties")) {
            conf.load(in);
        }
        // This public key must match the server's; otherwise getClientKey fails, as the last test
        // shows.
        publicKey = conf.getProperty("ss.publickey");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    TokenService connect() {
        String[] keys = TokenService.getClientKey("127.0.0.1", server.getPort(), 2000, "1234567890123456", publicKey);
        assertEquals(String.valueOf(TokenService.RET_OK), keys[0]);
        // 64 uppercase hex characters means 32 key bytes; the actual value serves as the failure
        // message.
        assertTrue(keys[2], keys[2].matches("[0-9A-F]{64}"));
        return new TokenService("127.0.0.1", server.getPort(), 2000, keys[1], keys[2]);
    }

    @Test
    public void eachCallAnswersItsCodeAndAttributes() throws Exception {
        TokenService service = connect();
        Result code = service.getMActivateCode("1008", "123456789012", SN);
        assertEquals(TokenService.RET_OK, code.getRetCode());
        // Attributes are looked up by number: 31 holds the activation code and 29 the host code,
        // as the comments in TokenService state.
        assertEquals(92, code.getAttribute(31).toString().length());
        Result host = service.gethostcode("1008", SN);
        assertEquals(TokenService.RET_OK, host.getRetCode());
        assertTrue(host.getAttribute(29).toString().matches("[0-9]{16}"));
        Result acode = service.getMActivateCode("1001", "123456789012", SN);
        assertTrue(acode.getAttribute(31).toString().matches("0099[0-9]{12}"));
    }

    @Test
    public void serverErrorsAnswerTheirCodeWithAMessage() throws Exception {
        TokenService service = connect();
        Result r = service.gethostcode("1001", "SN_NOT_KNOWN_000");
        assertEquals(TokenServer.RET_UNKNOWN_TOKEN, r.getRetCode());
        assertEquals("令牌不存在", r.getAttribute(7));
        service.getMActivateCode("1001", "123456789012", SN);
        r = service.mUserActive("1001", SN, "123456789012", "", "000000");
        // If "000000" happened to be right, a second, different password must be wrong, so either
        // way the final result is a wrong-password code.
        r = r.getRetCode() == TokenService.RET_OK ? service.mUserActive("1001", SN, "123456789012", "", "111111") : r;
        assertEquals(TokenServer.RET_WRONG_PASSWORD, r.getRetCode());
        assertEquals("动态口令错误", r.getAttribute(7));
    }

    @Test
    public void aWrongServerKeyOrNoServerGivesNoClientKey() throws Exception {
        String otherKey = RSAUtils.getPublicKey(RSAUtils.genKeyPair());
        String[] keys = TokenService.getClientKey("127.0.0.1", server.getPort(), 2000, "1234567890123456", otherKey);
        assertEquals(String.valueOf(TokenServer.RET_BAD_REQUEST), keys[0]);
        assertNull(keys[1]);
        assertNull(keys[2]);
        // After close the connection fails, and getClientKey swallows the exception and returns
        // three nulls.
        server.close();
        assertArrayEquals(new String[3], TokenService.getClientKey("127.0.0.1", server.getPort(), 2000, "1234567890123456", publicKey));
    }
}
