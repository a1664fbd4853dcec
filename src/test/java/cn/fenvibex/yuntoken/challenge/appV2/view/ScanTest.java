/*
 * Drives QR scanning end to end. The text is rendered with zxing into the luma plane of an NV21
 * preview frame, that frame is handed to the scanner's camera through Robolectric's shadow preview
 * callback, and the scanner's result is then passed back to the screen that launched it. The tests
 * cover scanning an activation code into InitActivity, scanning a challenge on MainActivity's page
 * 2, and a blank frame followed by Back. Helpers such as enter, click, text, page and activate
 * come from static imports.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;
import java.util.Arrays;

import cn.com.cydanex.ia.trans.TokenServer;
import cn.fenvibex.yuntoken.challenge.appV2.R;

import static cn.fenvibex.yuntoken.challenge.appV2.AppTestSupport.*;
import static cn.fenvibex.yuntoken.challenge.appV2.view.AppOfflineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** QR scanning: preview frames made with zxing's QRCodeWriter are fed to the scanner's camera. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** Opens the scanner the screen asked for and shows its camera one frame (an NV21 picture of text, or blank). */
    static MipcaActivityCapture scan(Activity from, String text) throws Exception {
        // The scanner is built from the exact intent the calling screen started, so the result
        // below can be routed back against that same request.
        Intent request = awaitStarted(from);
        assertEquals(MipcaActivityCapture.class.getName(), started(request));
        MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, request).setup().get();
        Camera camera = (Camera) field(scanner, "camera", null);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width×height luma bytes followed by half as many interleaved chroma bytes; a
        // 640×480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Only the luma plane is set to white; the chroma bytes stay 0.
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        if (text != null) {
            // The code is a square with the preview's height as its side, placed at the top-left;
            // zxing scales the modules and margin to fit that size.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
            for (int y = 0; y < qr.getHeight(); y++)
                for (int x = 0; x < qr.getWidth(); x++)
                    if (qr.get(x, y))
                        frame[y * size.width + x] = 0;
        }
        // Calls whatever preview callback the scanner registered on the camera, as one camera
        // frame would.
        shadowOf(camera).invokePreviewCallback(frame);
        // The result is delivered whether or not the scanner has finished; with no result set it
        // is RESULT_CANCELED with a null intent, which the caller must ignore.
        shadowOf(from).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return scanner;
    }

    @Test
    public void aScannedActivationCodeFillsTheFieldAndActivates() throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        View v = init.getWindow().getDecorView();
        // The code is made for the init code shown on this screen and for fresh token data with 9
        // allowed errors, so the screen can decode it offline.
        String code = TokenServer.mobileActivationCode(text(v, R.id.init_initcode), TokenServer.mobilePdata(SN, new SecureRandom(), 9));
        click(v, R.id.init_byimg);
        // A decoded frame must make the scanner finish at once.
        assertTrue(scan(init, code).isFinishing());
        assertEquals(code, text(v, R.id.init_active));
        click(v, R.id.init_ok);
        assertEquals(PinSetting.class.getName(), started(awaitStarted(init)));
    }

    @Test
    public void aScannedChallengeFillsTheChallengeAndItsAnswerFollows() throws Exception {
        // Offline activation with this init code; the returned token data is what the expected
        // answer is computed from.
        byte[] pdata = activate("123456789012", 9);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment f = page(main, 2);
        click(f.getView(), R.id.cpwd_qrcode);
        scan(main, "20261211");
        assertEquals("20261211", text(f.getView(), R.id.cpwd_chall));
        click(f.getView(), R.id.cpwd_genpwd);
        // The challenge bytes are part of the password, so the answer depends on the scanned text
        // reaching the challenge field.
        assertEquals(expected(pdata, 0, null, "20261211".getBytes()), digits(f));
    }

    @Test
    public void aFrameWithoutACodeKeepsScanningAndBackLeavesTheFieldAsItWas() throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        View v = init.getWindow().getDecorView();
        enter(v, R.id.init_active, "typed");
        click(v, R.id.init_byimg);
        MipcaActivityCapture scanner = scan(init, null);
        assertFalse(scanner.isFinishing());
        // Back is the only way out here, since the blank frame decoded nothing.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        // The canceled result must not overwrite what was typed before scanning.
        assertEquals("typed", ((TextView) v.findViewById(R.id.init_active)).getText().toString());
    }
}
