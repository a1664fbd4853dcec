/*
 * Loads a properties file from the classpath and fills a registry, static and shared by every
 * instance, that maps driver ids to driver classes; only the first construction that finds the ids
 * property while the registry is empty registers anything. Each open call looks up the class for
 * the given id, creates a fresh driver with its no-argument constructor, gives it the loaded
 * properties and lets it read the seed file. getNextSeed, getSeedNum and close forward to the
 * driver from the latest open, and return null or 0, or do nothing, before any open.
 */
package cn.com.cydanex.token.lg.impl;

import cn.com.cydanex.token.lg.AbstractImportSeed;
import cn.com.cydanex.token.lg.LgTokenException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ImportSeed {
    private AbstractImportSeed importSeed;

    private static final String ESS_DRIVER = "ess.driver.import";

    private static final String ESS_DRIVER_ID = "ess.driver.ids";

    private static final String ESS_DRIVER_CLASS_SUFFIX = "class";

    private static final String PARAMETER_CONF_JOIN = ".";

    private static final String PARAMETER_ID_JOIN = ",";

    /**
     * Filled once: later instances with a different configuration add no ids of their own.
     */
    private static Map drivers = new HashMap();

    private Properties prop = null;

    public ImportSeed(String confFilePath) throws RuntimeException {
        prop = new Properties();
        try {
            // A null or empty path falls back to a properties file at the classpath root.
            if (confFilePath == null || "".equals(confFilePath)){
                confFilePath = "/conf.properties";
            }
            try (InputStream in = ImportSeed.class.getResourceAsStream(confFilePath)) {
                prop.load(in);
            }
            // For example, ids "a,b" look up "ess.driver.import.a.class" and
            // "ess.driver.import.b.class"; ids are not trimmed, so "a, b" registers " b" with its
            // leading space.
            if (drivers.size() == 0 && prop.containsKey(ESS_DRIVER_ID)) {
                String[] ids = prop.getProperty(ESS_DRIVER_ID).split(PARAMETER_ID_JOIN);
                for (int i = 0; i < ids.length; i++) {
                    String classname = prop.getProperty(ESS_DRIVER + PARAMETER_CONF_JOIN + ids[i] + PARAMETER_CONF_JOIN + ESS_DRIVER_CLASS_SUFFIX);
                    // A missing or empty class property registers LgImportSeed for that id.
                    if (classname == null || classname.equals("")) {
                        System.out.println("Loading import drive:"+ids[i]+"--"+ LgImportSeed.class);
                        ImportSeed.registerDriver(ids[i], LgImportSeed.class);
                    } else {
                        System.out.println("Loading import drive:"+ids[i]+"--"+ classname);
                        ImportSeed.registerDriver(ids[i], classname);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException is rethrown unchecked, so callers don't have to catch it.
            throw new RuntimeException(e);
        }
    }

    public ImportSeed() {
        this("");
    }

    /**
     * @param type
     *            id of a driver registered from the configuration
     */
    public int open(String filePath,final String type, String key) throws RuntimeException {
        // A new driver is created on every call and replaces the one the other methods forward to.
        importSeed = getImportSeed(type);
        // Properties must be set before the driver's open, because LgImportSeed reads the type
        // mapping from them.
        importSeed.setProperties(prop);
        return importSeed.open(filePath,type, key);
    }

    public String[] getNextSeed() throws RuntimeException {
        return importSeed != null ? importSeed.getNextSeed() : null;
    }

    public int getSeedNum() {
        return importSeed != null ? importSeed.getSeedNum() : 0;
    }

    public void close() {
        if (importSeed != null) {
            importSeed.close();
        }
    }

    private static void registerDriver(String id, String className) {
        try {
            Class cls =  Class.forName(className);
            drivers.put(id, cls);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // An unknown class name aborts the constructor that is registering drivers.
            throw new LgTokenException("Import seed driver load fail.", e);
        }

    }

    @SuppressWarnings("unchecked")
    private static void registerDriver(String id, Class clazz) {
        drivers.put(id, clazz);
    }

    /*
     * Load import seed driver
     */
    private static AbstractImportSeed getImportSeed(final String type) {
        if (type == null) {
            throw new LgTokenException("Property [type] is null.");
        }

        // The type must match a registered id exactly, including any spaces kept from the ids
        // list.
        Class clazz = (Class) drivers.get(type);


        if (clazz == null) {
            throw new LgTokenException("Not support import seed driver.type=" + type);
        }

        try {
            // The driver class needs a public no-argument constructor, and any reflection failure
            // is wrapped in LgTokenException.
            return (AbstractImportSeed) clazz.getConstructor().newInstance();
        } catch (LgTokenException e) {
            throw e;
        } catch (Exception e) {
            throw new LgTokenException( "Import seed driver load fail.", e);
        }
    }

    public static void main(String[] args) {
        // Splits a sample on "$$", the same separator LgImportSeed uses for key file names, then
        // prints the file-name part after the last slash of a sample path.
        String ss = "t_key1$$D:/H宏基";
        String[] s = ss.split("\\$\\$");
        System.out.println(ss.indexOf("$$"));
        for (int i = 0; i < s.length; i++) {
            System.out.println(s[i]);
        }

        System.out.println("D:/seed/key_74673370124518".substring("D:/seed/key_74673370124518".lastIndexOf("/") + 1));
        System.out.println("D:/seed/key_74673370124518".replaceAll("D:/seed/key_74673370124518".substring("D:/seed/key_74673370124518".lastIndexOf("/") + 1) , "keeee") );
    }

}
