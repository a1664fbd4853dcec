/*
 * Reads an XML seed file with a StAX parser and turns each Secret element into one row of strings,
 * which getNextSeed then hands out in order. Before parsing, open builds driver properties: the
 * type value mapped from the given id, plus a master key and optional IV read from key files next
 * to the seed file. A non-default salt in the file rebuilds the driver. Child elements fill the
 * secret id, secret and dates, and the closing Secret tag turns them into a token whose encrypted
 * private data goes into the row. close resets the cursor and clears the rows but keeps the count.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.token.lg.AbstractImportSeed;
import cn.com.cydanex.token.lg.LgToken;
import cn.com.cydanex.token.lg.LgTokenDriver;
import cn.com.cydanex.token.lg.LgTokenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class LgImportSeed extends AbstractImportSeed {

    /**
     * Taken from the file's TotalCount, not counted from the rows collected.
     */
    private int seedNum;
    // each entry: "0", secretId, encrypted private data, secretId, start date, end date
    private List seeds = new ArrayList();

    /**
     * Index of the next row getNextSeed returns.
     */
    private int ns = 0;
    /*
     客户端使用的生成令牌库
     */
    private LgTokenDriver lgTokenDriver = null;

    /*
        导入后的令牌是否启用
     */
    private boolean importEnable = false;

    /*
        默认保护口令
     */
    private String importEnablePin = null;

    @Override
    public int open(String filePath,final String type, String key) throws LgTokenException {
        // The id must have an entry in the properties handed over by ImportSeed, since a null
        // value can't be stored in a Properties.
        String t = getProperties().getProperty(type);

        Properties prop = new Properties();
        prop.setProperty("type", t);

        // The directory part, including the last slash, is used for relative key file names; for
        // example "D:/seed/a.xml" gives "D:/seed/".
        if (filePath.indexOf("/") == -1) {
            throw new IllegalArgumentException("Seed path invalid,filePath:" + filePath);
        } else {
            this.setKeys(prop, key, filePath.substring(0, filePath.lastIndexOf("/")+1));
        }

        // The driver is created from the type and keys alone, and may be created again once the
        // file's salt is known.
        lgTokenDriver = LgTokenDriver.getInstance(prop);

        XMLInputFactory inputFactory = null;
        XMLStreamReader xsr = null;
        LgToken lgToken = null;
        String secretId = null;
        String start = null;
        String te = null;
        String sn = null;
        String lastTag = null;
        try (FileReader reader = new FileReader(filePath)) {
            inputFactory = XMLInputFactory.newInstance();
            // The parser does not resolve external entities named in the seed file.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            xsr = inputFactory.createXMLStreamReader(reader);
            // The collected values are not reset between secrets, so each Secret relies on its own
            // Data children to overwrite the previous ones.
            while (xsr.hasNext()) {
                int event =  xsr.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    lastTag =  xsr.getLocalName();
                    if ("Secret".equals(lastTag)) {
                        secretId = xsr.getAttributeValue(null,"SecretId");
                    } else {
                        if ("Data".equals(lastTag)) {
                            String attr = xsr.getAttributeValue(null,"Name");
                            if ("SECRET".equals(attr)) {
                                // The secret is stored as two consecutive Value children, joined
                                // in order.
                                sn = readerTagText(xsr, "Value") + readerTagText(xsr, "Value");
                            } else if ("DATE".equals(attr)) {
                                start = readerTagText(xsr, "Value");
                                te = readerTagText(xsr, "Value");
                            }
                        } else if ("EncryptionMethod".equals(lastTag)) {
                            String salt = readerTagText(xsr, "PBESalt");
                            // Only a salt different from this fixed value is added to the
                            // properties and causes the driver to be rebuilt.
                            if (!"000102030405060708090A0B0C0D0E0F10111213".equals(salt)) {
                                prop.put("iseed_salt", salt);
                                lgTokenDriver = LgTokenDriver.getInstance(prop);
                            }
                        } else if ("XmlInformation".equals(lastTag)) {
                            // StartID is read only to move the reader on to TotalCount.
                            readerTagText(xsr, "StartID");
                            seedNum = Integer.parseInt(readerTagText(xsr, "TotalCount"));
                        }
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT && "Secret".equals(xsr.getLocalName())) {
                    // The closing Secret tag turns the values collected from its children into a
                    // token.
                    lgToken = lgTokenDriver.retrieveToken(secretId, sn, start, te, null);

                    if (importEnable) {
                        // When enabled, each imported token is activated with the default
                        // protection PIN.
                        lgToken.enable(0L, null, importEnablePin);
                    }

                    // The buffer size comes from the driver, and the encrypted bytes become a
                    // String in the platform default charset.
                    byte[] secretBuffer = new byte[lgTokenDriver.getPdataLength()];
                    lgToken.encPdata(secretBuffer);
                    // Row layout: "0", secret id, encrypted private data, secret id again, start
                    // date, end date.
                    seeds.add(new String[]{"0", secretId, new String(secretBuffer), secretId, format(start), format(te)});
                }
            }
            xsr.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (XMLStreamException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // On success the result is always 0, and every failure above becomes a RuntimeException.
        return 0;
    }

    @Override
    public void close() {
        // The cursor is reset and the rows are dropped, but seedNum keeps the value from the file.
        ns = 0;
        if (seeds != null && !seeds.isEmpty()) {
            seeds.clear();
        }
    }

    @Override
    public String[] getNextSeed() throws LgTokenException {
        // The limit is TotalCount from the file, not the number of rows actually parsed.
        if (ns < seedNum) {
            return (String[]) seeds.get(ns++);
        } else {
            throw new RuntimeException("the seeds total :" + seedNum + ", has got " + seedNum);
        }
    }

    @Override
    public int getSeedNum() {
        return seedNum;
    }

    public LgTokenDriver getLgTokenDriver() {
        return lgTokenDriver;
    }

    /**
     * @return if next tag eq localName return next Text, else return empty string
     */
    private static String readerTagText(XMLStreamReader xsr, String localName) throws XMLStreamException {
        String value = "";
        // nextTag skips whitespace and comments, and getElementText leaves the reader on the
        // element's end tag, so calls can be chained for sibling Value elements.
        if (XMLStreamConstants.START_ELEMENT == xsr.nextTag() && localName.equals(xsr.getLocalName())) {
            value = xsr.getElementText();
        }

        return value;
    }

    /**
     * @exception  RuntimeException 读取密钥文件失败时，抛出此异常。
     */
    private void setKeys(final Properties prop, String key, final String keyDir) throws RuntimeException{
        if (key != null && key.trim().length() != 0) {
            // "mk$iv" splits into two parts; "mk$$iv" would give three on a single "$" ("mk", "",
            // "iv"), hence the second split when "$$" appears after the first character.
            String[] keys = key.split("\\$");
            if (key.indexOf("$$") > 0) {
                keys = key.split("\\$\\$");
            }

            final int len = keys.length;

            keys = this.setKeyFiles(keyDir, keys);
            // Two parts give a master key and an IV, one part gives only the master key, and any
            // other count adds no key properties.
            switch (len) {
                case 2 :
                    try {
                        // The master key is read in a single read of at most 100 bytes and kept as
                        // a String of the bytes read.
                        byte buffer[] = new byte[100];
                        int i = readKey(keys[0], buffer);
                        prop.put("iseed_mk", new String(buffer, 0, i));
                        byte ivbuffer[] = new byte[16];
                        // The IV is stored as a 16-byte array; a shorter file leaves the remaining
                        // bytes zero.
                        readKey(keys[1], ivbuffer);
                        prop.put("iseed_iv", ivbuffer);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                case 1 :
                    try {
                        byte buffer[] = new byte[100];
                        int i = readKey(keys[0], buffer);
                        prop.put("iseed_mk", new String(buffer, 0, i));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                default :

                    break;
            }
        }
    }

    /**
     *
     * @param xmlDir    路径
     * @param keys      密钥文件名
     * @return  keys 设置好路径的密钥路径
     */
    private String[] setKeyFiles(final String xmlDir, String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            // Names without a slash are resolved against the seed file's directory, and the array
            // is changed in place.
            if (keys[i].indexOf("/") == -1) {
                keys[i] = xmlDir + keys[i];
            }
        }
        return keys;
    }

    /**
     * 读取密钥文件
     * @param keyFile
     * @param buffer
     * @return 读取文件的字节
     * @throws IOException 读取文件失败时
     */
    private int readKey(String keyFile, byte[] buffer) throws IOException {
        int b = 0;

        if (keyFile != null && keyFile.trim().length() != 0) {
            File file = new File(keyFile);

            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    // A single read call, so the return value is the number of bytes this one read
                    // delivered.
                    b =  in.read(buffer);
                }
            } else {
                throw new FileNotFoundException(keyFile);
            }
        }


        return b;
    }

    private static String format(final String ti) {
        if (ti == null) {
            throw new LgTokenException("Seed file  found not date");
        }
        // The date is seconds since the epoch; for example "86400" becomes 86,400,000 ms, which
        // formats as 1970-01-02 in UTC, although the default time zone is used.
        long t = Long.parseLong(ti) * 1000L;
        Date date = new Date(t);
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

}
