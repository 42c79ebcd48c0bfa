package oracle.scheduler.agent;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.PatternSyntaxException;

/**
 * This class represents the agent properties that are used to configure the
 * agent. It also provides default values for some of them. It is primarily
 * used to check that all the required agent properties were added to the agent
 * process and that they have a valid set of values.
 */
enum AgentProperty {
    /**
     * The instance of the AgentProperty enumeration that represents the
     * Oracle_Home agent property.
     */
    ORACLE_HOME(String.class, AgentProperty::isAValidDirectory, AgentProperty::castStringToObject, () -> {
        // A null default means the property has no fallback value and must be supplied.
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * ORACLE_BASE agent property.
     */
    ORACLE_BASE(String.class, AgentProperty::isAValidDirectory, AgentProperty::castStringToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * EXECUTION_AGENT_JRE agent property.
     */
    EXECUTION_AGENT_JRE(String.class, AgentProperty::isAValidDirectory, AgentProperty::castStringToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * EXECUTION_AGENT_HOME agent property.
     */
    EXECUTION_AGENT_HOME(String.class, AgentProperty::isAValidReadDirectory, AgentProperty::castStringToObject,
            () -> {
                return null;
            }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * AGENT_IN_ORACLE_HOME agent property.
     */
    AGENT_IN_ORACLE_HOME(String.class, AgentProperty::isAValidReadDirectory, AgentProperty::castStringToObject,
            () -> {
                return null;
            }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * EXECUTION_AGENT_DATA agent property.
     */
    EXECUTION_AGENT_DATA(String.class, AgentProperty::isAValidReadWriteDirectory, AgentProperty::castStringToObject,
            () -> {
                return null;
            }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * EXECUTION_AGENT_JAR agent property.
     */
    EXECUTION_AGENT_JAR(String.class, AgentProperty::isAValidReadFile, AgentProperty::castStringToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * EXECUTION_AGENT_LOGIN agent property.
     */
    EXECUTION_AGENT_LOGIN(String.class, AgentProperty::isAValidReadFile, AgentProperty::castStringToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * HOST_NAME agent property.
     */
    HOST_NAME(String.class, AgentProperty::isAValidHostName, AgentProperty::castStringToObject,
            AgentProperty::getDefaultHostName),
    /**
     * The instance of the AgentProperty enumeration that represents the PORT
     * agent property.
     */
    PORT(Integer.class, AgentProperty::isAValidPort, AgentProperty::castIntegerToObject, AgentProperty::getDefaultPort),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * MAX_RUNNING_JOBS agent property.
     */
    MAX_RUNNING_JOBS(Integer.class, AgentProperty::isAValidMaxRunningJobsNum, AgentProperty::castIntegerToObject,
            () -> {
                return null;
            }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * SUBMIT_RETRY_INTERVAL agent property.
     */
    SUBMIT_RETRY_INTERVAL(Integer.class, AgentProperty::isAValidInteger, AgentProperty::castIntegerToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * MAX_CONNECTIONS agent property.
     */
    MAX_CONNECTIONS(Integer.class, AgentProperty::isAValidMaxConnectionsNum, AgentProperty::castIntegerToObject,
            () -> {
                return null;
            }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * NETWORK_TIMEOUT agent property.
     */
    NETWORK_TIMEOUT(Integer.class, AgentProperty::isAValidNetworkTimeout, AgentProperty::castIntegerToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * MAX_SPARE_THREADS agent property.
     */
    MAX_SPARE_THREADS(Integer.class, AgentProperty::isAValidMaxSpareThreadsNum, AgentProperty::castIntegerToObject,
            () -> {
                return null;
            }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * JSSU_TRACE_LEVEL agent property.
     */
    JSSU_TRACE_LEVEL(Integer.class, AgentProperty::isAValidInteger, AgentProperty::castIntegerToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * DISABLE_PUT_FILE agent property.
     */
    DISABLE_PUT_FILE(Boolean.class, AgentProperty::isAValidBoolean, AgentProperty::castBooleanToObject,
            () -> {
                // Each call returns a new Boolean instance, so compare results with equals rather
                // than ==.
                return new Boolean(false);
            }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * DISABLE_DEL_FILE agent property.
     */
    DISABLE_DEL_FILE(Boolean.class, AgentProperty::isAValidBoolean, AgentProperty::castBooleanToObject, () -> {
        return new Boolean(false);
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * DISABLE_STORED_PROCEDURE agent property.
     */
    DISABLE_STORED_PROCEDURE(Boolean.class, AgentProperty::isAValidBoolean, AgentProperty::castBooleanToObject,
            () -> {
                return new Boolean(false);
            }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * DISABLE_JOB_EXECUTION agent property.
     */
    DISABLE_JOB_EXECUTION(Boolean.class, AgentProperty::isAValidBoolean, AgentProperty::castBooleanToObject,
            () -> {
                return new Boolean(false);
            }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * DISABLE_GET_FILE agent property.
     */
    DISABLE_GET_FILE(Boolean.class, AgentProperty::isAValidBoolean, AgentProperty::castBooleanToObject, () -> {
        return new Boolean(false);
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the NO_SSL
     * agent property.
     */
    NO_SSL(Boolean.class, AgentProperty::isAValidBoolean, AgentProperty::castBooleanToObject, () -> {
        return new Boolean(false);
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * SECURE_DATABASES_ONLY agent property.
     */
    SECURE_DATABASES_ONLY(Boolean.class, AgentProperty::isAValidBoolean, AgentProperty::castBooleanToObject,
            () -> {
                return new Boolean(false);
            }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * KEEP_JOB_OUTPUT agent property.
     */
    KEEP_JOB_OUTPUT(Boolean.class, AgentProperty::isAValidBoolean, AgentProperty::castBooleanToObject, () -> {
        return new Boolean(false);
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the NULLPWD
     * agent property.
     */
    NULLPWD(Boolean.class, AgentProperty::isAValidBoolean, AgentProperty::castBooleanToObject, () -> {
        return new Boolean(false);
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * LOGGING_LEVEL agent property.
     */
    LOGGING_LEVEL(Integer.class, AgentProperty::isANonNullOrEmptyString, AgentProperty::castLogLevelToObject,
            AgentProperty::getDefaultLoggingLevel),
    /**
     * The instance of the AgentProperty enumeration that represents the SID
     * agent property.
     */
    ORACLE_SID(String.class, AgentProperty::isANonNullOrEmptyString, AgentProperty::castStringToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * ALLOW_USERS agent property.
     */
    ALLOW_USERS(String.class, AgentProperty::isANonNullOrEmptyString, AgentProperty::castStringToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * DENY_USERS agent property.
     */
    DENY_USERS(String.class, AgentProperty::isANonNullOrEmptyString, AgentProperty::castStringToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * AGENT_NAME agent property.
     */
    AGENT_NAME(String.class, AgentProperty::isANonNullOrEmptyString, AgentProperty::castStringToObject, () -> {
        return null;
    }),
    /**
     * The instance of the AgentProperty enumeration that represents the
     * TNS_ADMIN agent property.
     */
    TNS_ADMIN(String.class, AgentProperty::isANonNullOrEmptyString, AgentProperty::castStringToObject, () -> {
        return null;
    });

    /**
     * This field defines the desired class of the agent property.
     */
    Class<?> propertyClass = null;
    /**
     * This field defines the validator of the agent property.
     */
    Predicate<String> validator = null;
    /**
     * This field defines the assigner of the agent property value.
     */
    Function<String, Object> assigner = null;
    /**
     * This field defines the default value supplier of the agent property.
     */
    Supplier<Object> defaultValueSupplier = null;

    /**
     * Constructs an instance of the AgentProperty enumeration.
     * 
     * @param propertyClass        The declaring type of the AgentProperty
     *                             enumeration instance.
     * @param validator            The validator of the AgentProperty enumeration
     *                             instance.
     * @param assigner             The assigner of the AgentProperty enumeration
     *                             instance.
     * @param defaultValueSupplier The default value supplier of the AgentProperty
     *                             enumeration instance.
     */
    private AgentProperty(Class<?> propertyClass, Predicate<String> validator, Function<String, Object> assigner,
            Supplier<Object> defaultValueSupplier) {
        this.propertyClass = propertyClass;
        this.validator = validator;
        this.assigner = assigner;
        this.defaultValueSupplier = defaultValueSupplier;
    }

    /**
     * Returns the agent property value that is associated with this
     * AgentProperty.
     * 
     * @return The trimmed string containing the agent property value or
     *         <b>null</b> if the agent property is not set.
     */
    public String get() {
        // The key is the constant's name, so renaming a constant changes which system property is
        // read. Surrounding blanks are trimmed here, so validators and assigners receive the
        // trimmed text.
        String value = System.getProperty(this.toString());
        if (value != null) {
            value = value.trim();
        }
        return value;
    }

    /**
     * Returns the agent property value associated with this AgentProperty and
     * from the provided properties.
     * 
     * @param properties The set of properties that supply the property value.
     * @return The trimmed string containing the agent property value or
     *         <b>null</b> if the agent property is not set.
     */
    public String get(Properties properties) {
        // This uses the same name-based key as get(), but reads the supplied Properties instead of
        // the system properties. Defaults chained inside that Properties object are also
        // consulted, as Properties.getProperty does.
        String value = properties.getProperty(this.toString());
        if (value != null) {
            value = value.trim();
        }
        return value;
    }

    /**
     * Returns the agent property value that is associated with this AgentProperty
     * if the property value is valid.
     * 
     * @return The string containing the valid agent property value or an error is
     *         thrown if the agent property value is not valid.
     */
    public String getValid() {
        String value = null;
        boolean isValid = false;
        value = get();
        isValid = isValid(value);
        if (isValid == false) {
            // An Error is thrown rather than an Exception, so callers that catch Exception will
            // not stop it. The message includes the raw value, which is null when the property is
            // absent.
            throw new Error("Invalid agent property: " + this + "=" + value);
        }
        return value;
    }

    /**
     * Returns the agent property value that is associated with this AgentProperty
     * if the provided property value is valid.
     * 
     * @param value The agent property value that is validated.
     * 
     * @return The string containing the valid agent property value or an error is
     *         thrown if the agent property value is not valid.
     */
    public String getValid(String value) {
        boolean isValid = false;
        isValid = isValid(value);
        if (isValid == false) {
            throw new Error("Invalid agent property: " + this + "=" + value);
        }
        return value;
    }

    /**
     * Returns the agent property value that is associated with this AgentProperty
     * and from the provided properties if the property value is valid.
     * 
     * @param properties The set of properties that supply the property value.
     * @return The string containing the valid agent property value or an error is
     *         thrown if the agent property value is not valid.
     */
    public String getValid(Properties properties) {
        String value = null;
        boolean isValid = false;
        value = get(properties);
        isValid = isValid(value);
        if (isValid == false) {
            throw new Error("Invalid agent property: " + this + "=" + value);
        }
        return value;
    }

    /**
     * Returns the validation success or fail of the agent property value that is
     * associated with this AgentProperty.
     * 
     * @return The value true if the agent property value is valid, and false
     *         otherwise.
     */
    public boolean isValid() {
        return isValid(get());
    }

    /**
     * Returns the validation success or fail of the provided agent property value
     * that is associated with this AgentProperty.
     * 
     * @param stringValue The string containing the agent property value.
     * @return The value true if the agent property value is valid, and false
     *         otherwise.
     */
    public boolean isValid(String stringValue) {
        // None of the validators in this enum let a parse or I/O exception escape; they log it and
        // return false. A null value therefore produces false rather than an exception, except
        // where the underlying library accepts null.
        return validator.test(stringValue);
    }

    /**
     * Throws an error if the provided agent property value that is associated with
     * this AgentProperty is not valid.
     * 
     * @param stringValue The string containing the agent property value.
     */
    public void throwErrorIfInvalid(String stringValue) {
        if (!isValid(stringValue)) {
            throw new Error("Invalid agent property: " + this + "=" + stringValue);
        }
    }

    /**
     * Returns the object that is created from the provided agent property value
     * that is associated with this AgentProperty.
     * 
     * @param value The agent property value as a string.
     * @return The object that is created according to the agent property value.
     */
    public Object assign(String value) {
        // The assigner does not validate. Call isValid or getValid first, because
        // castIntegerToObject throws NumberFormatException on text that is not a number.
        return assigner.apply(value);
    }

    /**
     * Returns the default value of the agent property associated with this
     * AgentProperty.
     */
    public Object getDefault() {
        // The supplier runs again on every call, so PORT can return a different free port each
        // time, and HOST_NAME does a fresh network lookup. Entries whose supplier returns null
        // have no default.
        return defaultValueSupplier.get();
    }

    /**
     * Sets the new value of the agent property associated with this AgentProperty.
     * 
     * @param value The string containing the new value of the agent property.
     */
    public void set(String value) {
        // System.setProperty rejects a null value with NullPointerException, so this cannot be
        // used to clear a property.
        System.setProperty(this.toString(), value);
    }

    /**
     * Sets the new value of the agent property associated with this AgentProperty
     * in the provided properties.
     * 
     * @param properties The set of properties that is configured with the new
     *                   property value.
     * 
     * @param value      The string containing the new value of the agent
     *                   property.
     */
    public void set(Properties properties, String value) {
        properties.setProperty(this.toString(), value);
    }

    /**
     * Sets the new agent property in the provided properties file.
     * 
     * @param propertiesFile The file that contains the agent properties.
     * @param value          The string containing the new value of the agent
     *                       property.
     * @throws PatternSyntaxException If the agent property is not correctly
     *                                defined.
     * @throws IOException            If the properties file can not be read or
     *                                updated.
     */
    public void replaceInPropertiesFile(File propertiesFile, String value) throws PatternSyntaxException, IOException {
        // The constant name contains only letters and underscores, so it adds no regex
        // metacharacters. The anchors make the pattern match a whole line that starts with the
        // name followed by "=". For example, the line "PORT=1234" is matched and replaced with
        // "PORT=" plus the new value.
        String searchRegex = "^" + this + "=.*$";
        String replaceString = this + "=" + value;
        Utilities.replaceInFile(searchRegex, replaceString, propertiesFile);
    }

    /**
     * Returns the normalized absolute path String from the provided path String.
     * 
     * @param pathString The String that contains the path.
     * @return The normalized absolute path String from the provided path String.
     */
    public static String normalizePath(String pathString) {
        String normalizedPathString = null;
        Path path = null;
        path = Paths.get(pathString);
        // A relative path is resolved against the process working directory before normalization.
        // For example, "data/../logs" run from "/opt/agent" becomes "/opt/agent/logs".
        path = path.toAbsolutePath();
        // Normalization removes "." and ".." segments lexically, without touching the file system.
        // Symbolic links are not resolved here.
        path = path.normalize();
        normalizedPathString = path.toString();
        return normalizedPathString;
    }

    /**
     * Returns the normalized path String from the provided path String if no
     * illegal characters are used.
     * 
     * @param path The String that contains the path.
     * @return The normalized path String from the provided path String if no
     *         illegal characters are used.
     * @throws InvalidPropertiesFormatException If illegal characters are found in
     *                                          the String path.
     */
    public static String sanitizePath(String path) throws InvalidPropertiesFormatException {
        char c = ' ';
        char[] charBlackList = { ';', '&', '|', '`', '#', '=', '?', '$', '!', '%', '\'', '+', '<', '>', '(', ')', '[',
                ']', '{', '}', '*', '~' };
        // The path is normalized first, so the character check applies to the absolute form that
        // is returned. The returned string is that normalized path, not the input.
        path = normalizePath(path);
        // Arrays.binarySearch requires a sorted array. Without this sort, the lookup below could
        // miss listed characters.
        Arrays.sort(charBlackList);
        for (int i = 0; i < path.length(); i++) {
            c = path.charAt(i);
            // Any listed character, or any space or whitespace character, rejects the whole path.
            // For example, "/opt/my dir" fails because of its space. A non-negative binarySearch
            // result means the character was found.
            if (Arrays.binarySearch(charBlackList, c) > -1 || Character.isSpaceChar(c) || Character.isWhitespace(c)) {
                // InvalidPropertiesFormatException is an IOException, so the directory and file
                // validators below catch it and return false instead of propagating it.
                throw new InvalidPropertiesFormatException(path);
            }
        }
        return path;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid directory in the file system.
     * 
     * @param directoryString The String that contains the directory path.
     * @return The value true if the agent property value is a valid directory, and
     *         false otherwise.
     */
    public static boolean isAValidDirectory(String directoryString) {
        boolean isValidDirectory = false;
        try {
            // A null input makes Paths.get inside normalizePath throw NullPointerException. That
            // exception is caught below, so null yields false.
            directoryString = sanitizePath(directoryString);
            Path directoryPath = Paths.get(directoryString);
            // A missing path raises NoSuchFileException, an IOException, so a nonexistent
            // directory yields false. Symbolic links are followed, so a link to a directory counts
            // as a directory.
            BasicFileAttributes pathAttributes = Files.readAttributes(directoryPath, BasicFileAttributes.class);
            isValidDirectory = pathAttributes.isDirectory();
        } catch (NullPointerException | IOException | SecurityException ex) {
            Utilities.log("Exception on isAValidDirectory: " + ex, 512);
            Utilities.log("directoryString: " + directoryString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidDirectory;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid readable directory in the file system.
     * 
     * @param directoryString The String that contains the directory path.
     * @return The value true if the agent property value is a readable directory,
     *         and false otherwise.
     */
    public static boolean isAValidReadDirectory(String directoryString) {
        boolean isValidReadDirectory = false;
        try {
            directoryString = sanitizePath(directoryString);
            Path directoryPath = Paths.get(directoryString);
            BasicFileAttributes pathAttributes = Files.readAttributes(directoryPath, BasicFileAttributes.class);
            // The path must be both a directory and readable by this process. A readable regular
            // file returns false.
            isValidReadDirectory = (pathAttributes.isDirectory() && Files.isReadable(directoryPath)) ? true : false;
        } catch (NullPointerException | IOException | SecurityException ex) {
            Utilities.log("Exception on isAValidReadDirectory: " + ex, 512);
            Utilities.log("directoryString: " + directoryString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidReadDirectory;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid readable writable directory in the file system.
     * 
     * @param directoryString The String that contains the directory path.
     * @return The value true if the agent property value is a readable writable
     *         directory, and false otherwise.
     */
    public static boolean isAValidReadWriteDirectory(String directoryString) {
        boolean isValidReadWriteDirectory = false;
        try {
            directoryString = sanitizePath(directoryString);
            Path directoryPath = Paths.get(directoryString);
            BasicFileAttributes pathAttributes = Files.readAttributes(directoryPath, BasicFileAttributes.class);
            // All three checks must hold. A directory the process can read but not write returns
            // false.
            isValidReadWriteDirectory = (pathAttributes.isDirectory() && Files.isReadable(directoryPath)
                    && Files.isWritable(directoryPath)) ? true : false;
        } catch (NullPointerException | IOException | SecurityException ex) {
            Utilities.log("Exception on isAValidReadWriteDirectory: " + ex, 512);
            Utilities.log("directoryString: " + directoryString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidReadWriteDirectory;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid file in the file system.
     * 
     * @param fileString The String that contains the file path.
     * @return The value true if the agent property value is a valid file, and false
     *         otherwise.
     */
    public static boolean isAValidFile(String fileString) {
        boolean isValidFile = false;
        try {
            fileString = sanitizePath(fileString);
            Path filePath = Paths.get(fileString);
            isValidFile = Files.exists(filePath);
            // Files.exists and Files.notExists both return false when the status cannot be
            // determined, for example when access is denied. Only that case is logged here.
            if ((isValidFile == false) && (Files.notExists(filePath) == false)) {
                Utilities.log("Can not determine if file exists:" + fileString, 512);
            }
        } catch (NullPointerException | IOException | SecurityException ex) {
            Utilities.log("Exception on isAValidFile: " + ex, 512);
            Utilities.log("fileString: " + fileString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidFile;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid readable file in the file system.
     * 
     * @param fileString The String that contains the file path.
     * @return The value true if the agent property value is a readable file, and
     *         false otherwise.
     */
    public static boolean isAValidReadFile(String fileString) {
        boolean isValidReadFile = false;
        try {
            fileString = sanitizePath(fileString);
            Path filePath = Paths.get(fileString);
            isValidReadFile = Files.exists(filePath);
            if ((isValidReadFile == false) && (Files.notExists(filePath) == false)) {
                Utilities.log("Can not determine if file exists:" + fileString, 512);
            }
            // Readability is checked only when the file exists, because of the short-circuit. This
            // check does not require the path to be a regular file, so a readable directory also
            // passes.
            isValidReadFile = isValidReadFile && Files.isReadable(filePath);
        } catch (NullPointerException | IOException | SecurityException ex) {
            // The result is reset so that an exception after the exists check cannot leave a true
            // result.
            isValidReadFile = false;
            Utilities.log("Exception on isAValidReadFile: " + ex, 512);
            Utilities.log("fileString: " + fileString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidReadFile;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid host name on the network or IP address.
     * 
     * @param hostString The String that is a host name on the network or IP
     *                   address.
     * @return The value true if the agent property value is a valid host name,
     *         false otherwise.
     */
    public static boolean isAValidHostName(String hostString) {
        boolean isValidHost = false;
        String hostName = null;
        InetAddress host = null;
        try {
            // The name is resolved, reverse-looked-up, and resolved again. Any name or literal
            // address that fails a step raises UnknownHostException and yields false.
            // InetAddress.getByName treats a null or empty name as the loopback address.
            host = InetAddress.getByName(InetAddress.getByName(hostString).getHostName());
            hostName = host.getCanonicalHostName();
            isValidHost = true;
        } catch (NullPointerException | UnknownHostException ex) {
            isValidHost = false;
            Utilities.log("Exception on isAValidHostName: " + ex, 512);
            Utilities.log("hostString: " + hostString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidHost;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid port on the machine.
     * 
     * @param portString The String that is a port number on the machine.
     * @return The value true if the agent property value is a valid port number,
     *         false otherwise.
     */
    public static boolean isAValidPort(String portString) {
        boolean isValidPort = false;
        int port = 0;
        try {
            // Integer.parseInt does not trim, so " 80" is rejected when passed directly. Values
            // read through get() are already trimmed. A null input raises NumberFormatException
            // and yields false.
            port = Integer.parseInt(portString);
            // This is the full TCP/UDP port range, with 0 excluded. For example, 0 and 65536 are
            // rejected, while 1 and 65535 are accepted.
            if ((port >= 1) && (port <= 65535)) {
                isValidPort = true;
            }
        } catch (NullPointerException | NumberFormatException ex) {
            Utilities.log("Exception on isAValidPort: " + ex, 512);
            Utilities.log("portString: " + portString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidPort;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid integer between 1000 and 600000 for network timeout.
     * 
     * @param integerString The String that is an integer.
     * @return The value true if the agent property value is a valid network
     *         timeout number, false otherwise.
     */
    public static boolean isAValidNetworkTimeout(String integerString) {
        boolean isValidNetworkTimeout = false;
        int networkTimeout = 0;
        try {
            networkTimeout = Integer.parseInt(integerString);
            // The bounds are inclusive. For example, 999 and 600001 are rejected.
            if ((networkTimeout >= 1000) && (networkTimeout <= 600000)) {
                isValidNetworkTimeout = true;
            }
        } catch (NullPointerException | NumberFormatException ex) {
            Utilities.log("Exception on isAValidNetworkTimeout: " + ex, 512);
            Utilities.log("integerString: " + integerString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidNetworkTimeout;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid integer between 1 and 10 for maximum number of spare threads.
     * 
     * @param integerString The String that is an integer.
     * @return The value true if the agent property value is a valid maximum number
     *         of spare threads number, false otherwise.
     */
    public static boolean isAValidMaxSpareThreadsNum(String integerString) {
        boolean isValidMaxSpareThreads = false;
        int maxSpareThreads = 0;
        try {
            maxSpareThreads = Integer.parseInt(integerString);
            // The bounds are inclusive, from 1 to 10. Zero and negative values are rejected.
            if ((maxSpareThreads >= 1) && (maxSpareThreads <= 10)) {
                isValidMaxSpareThreads = true;
            }
        } catch (NullPointerException | NumberFormatException ex) {
            Utilities.log("Exception on isAValidMaxSpareThreadsNum: " + ex, 512);
            Utilities.log("integerString: " + integerString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidMaxSpareThreads;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid integer between 1 and 1000 for maximum number of connections.
     * 
     * @param integerString The String that is an integer.
     * @return The value true if the agent property value is a valid maximum number
     *         of connections number, false otherwise.
     */
    public static boolean isAValidMaxConnectionsNum(String integerString) {
        boolean isValidMaxConnectionsNum = false;
        int maxConnections = 0;
        try {
            maxConnections = Integer.parseInt(integerString);
            // The bounds are inclusive, from 1 to 1000.
            if ((maxConnections >= 1) && (maxConnections <= 1000)) {
                isValidMaxConnectionsNum = true;
            }
        } catch (NullPointerException | NumberFormatException ex) {
            Utilities.log("Exception on isAValidMaxConnectionsNum: " + ex, 512);
            Utilities.log("integerString: " + integerString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidMaxConnectionsNum;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid integer between 1 and 1000 for maximum number of running jobs.
     * 
     * @param integerString The String that is an integer.
     * @return The value true if the agent property value is a valid maximum number
     *         of running jobs number, false otherwise.
     */
    public static boolean isAValidMaxRunningJobsNum(String integerString) {
        boolean isValidMaxRunningJobsNum = false;
        int maxRunningJobs = 0;
        try {
            maxRunningJobs = Integer.parseInt(integerString);
            // The bounds are inclusive, from 1 to 1000, the same range as MAX_CONNECTIONS.
            if ((maxRunningJobs >= 1) && (maxRunningJobs <= 1000)) {
                isValidMaxRunningJobsNum = true;
            }
        } catch (NullPointerException | NumberFormatException ex) {
            Utilities.log("Exception on isAValidMaxRunningJobsNum: " + ex, 512);
            Utilities.log("integerString: " + integerString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidMaxRunningJobsNum;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid integer.
     * 
     * @param integerString The String that is an integer.
     * @return The value true if the agent property value is a valid integer number,
     *         false otherwise.
     */
    public static boolean isAValidInteger(String integerString) {
        boolean isValidInteger = false;
        int value = 0;
        try {
            // Any value within the int range is accepted, including negative numbers and zero. A
            // value beyond the int range raises NumberFormatException and yields false.
            value = Integer.parseInt(integerString);
            isValidInteger = true;
        } catch (NullPointerException | NumberFormatException ex) {
            Utilities.log("Exception on isAValidInteger: " + ex, 512);
            Utilities.log("integerString: " + integerString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidInteger;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid positive integer.
     * 
     * @param integerString The String that is an integer.
     * @return The value true if the agent property value is a valid positive
     *         integer, false otherwise.
     */
    public static boolean isAValidPositiveInteger(String integerString) {
        boolean isValidPositiveInteger = false;
        int value = 0;
        try {
            value = Integer.parseInt(integerString);
            // Zero is rejected, and only values from 1 up to Integer.MAX_VALUE pass.
            if (value > 0) {
                isValidPositiveInteger = true;
            }
        } catch (NullPointerException | NumberFormatException ex) {
            Utilities.log("Exception on isAValidPositiveInteger: " + ex, 512);
            Utilities.log("integerString: " + integerString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidPositiveInteger;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * valid boolean.
     * 
     * @param booleanString The String that is a boolean.
     * @return The value true if the agent property value is a valid boolean,
     *         false otherwise.
     */
    public static boolean isAValidBoolean(String booleanString) {
        boolean isValidBoolean = false;
        boolean value = false;
        try {
            // Only the words true and false are accepted, in any letter case, after trimming. For
            // example, " TRUE " passes, while "yes" and "1" fail.
            if ((booleanString != null)
                    && ((booleanString.trim().equalsIgnoreCase("true"))
                            || (booleanString.trim().equalsIgnoreCase("false")))) {
                value = Boolean.parseBoolean(booleanString);
                isValidBoolean = true;
            }
        } catch (NullPointerException | NumberFormatException ex) {
            Utilities.log("Exception on isAValidBoolean: " + ex, 512);
            Utilities.log("booleanString: " + booleanString, 512);
            Utilities.printStackTrace(ex, 512);
        }
        return isValidBoolean;
    }

    /**
     * Returns the validation success or fail of the agent property value that is a
     * non null non empty string.
     * 
     * @param string The String to validate.
     * @return The value true if the agent property value is a non null non empty
     *         string, false otherwise.
     */
    public static boolean isANonNullOrEmptyString(String string) {
        boolean isNonNullOrEmpty = false;
        // A string of only blanks counts as empty and is rejected.
        if ((string != null) && !string.trim().equals("")) {
            isNonNullOrEmpty = true;
        }
        return isNonNullOrEmpty;
    }

    /**
     * Returns an Object from the provided String.
     * 
     * @param string The String to cast to an Object.
     * @return The Object from the provided String.
     */
    public static Object castStringToObject(String string) {
        Object obj = null;
        if (string != null) {
            // The stored value is the trimmed string, so blanks around a path or name are dropped.
            obj = string.trim();
        }
        return obj;
    }

    /**
     * Returns an Object from the provided String representing an integer.
     * 
     * @param integerSring The String representing an integer to cast to an Object.
     * @return The Object from the provided String representing an integer.
     */
    public static Object castIntegerToObject(String integerSring) {
        Object obj = null;
        if (integerSring != null) {
            // This is trimmed before parsing, so " 42" becomes 42. Non-numeric text throws
            // NumberFormatException here rather than returning null.
            obj = Integer.parseInt(integerSring.trim());
        }
        return obj;
    }

    /**
     * Returns an Object from the provided String representing a boolean.
     * 
     * @param booleanSring The String representing a boolean to cast to an Object.
     * @return The Object from the provided String representing a boolean.
     */
    public static Object castBooleanToObject(String booleanSring) {
        Object obj = null;
        if (booleanSring != null) {
            // Boolean.parseBoolean returns true only for "true" in any letter case. Every other
            // text becomes false.
            obj = Boolean.parseBoolean(booleanSring.trim());
        }
        return obj;
    }

    /**
     * Returns the integer representing the logging level provided by the String.
     * 
     * @param logLevel The String containing the log level.
     * @return The integer representing the logging level from the provided String.
     */
    public static Object castLogLevelToObject(String logLevel) {
        // The level is built as a bit mask from keywords found anywhere in the text, with
        // case-sensitive matching. Unknown words are ignored, and null or text with no keyword
        // yields 0. For example, "OVERVIEW,WARNINGS" gives 1|2 = 3, the default.
        Integer loggingLevel = 0;
        if (logLevel != null) {
            if (logLevel.contains("OVERVIEW")) {
                loggingLevel = loggingLevel | 1;
            }
            if (logLevel.contains("WARNINGS")) {
                loggingLevel = loggingLevel | 2;
            }
            if (logLevel.contains("ERROR_STACKS")) {
                loggingLevel = loggingLevel | 0x80;
            }
            if (logLevel.contains("MILLISECONDS")) {
                loggingLevel = loggingLevel | 0x100;
            }
            if (logLevel.contains("ALL")) {
                // ALL sets only the low seven bits, 0x7f. ERROR_STACKS (0x80) and MILLISECONDS
                // (0x100) must still be named explicitly. For example, "ALL,MILLISECONDS" gives
                // 0x17f = 383.
                loggingLevel = loggingLevel | 0x7f;
            }
        }
        return loggingLevel;
    }

    /**
     * Returns a free port on the localhost.
     * 
     * @return A free port on the localhost.
     */
    public static Integer getDefaultPort() {
        // Port 0 asks the operating system for any free ephemeral port. The socket is closed when
        // this block exits, so the port is known to be free only at that moment and another
        // process may take it before it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (IOException ex) {
            Utilities.log("Exception on findFreePort: " + ex, 512);
            Utilities.printStackTrace(ex, 512);
            // An IllegalStateException is thrown when no port can be obtained, so there is no
            // fallback port.
            throw new IllegalStateException("Could not find a free port");
        }
    }

    /**
     * Returns the default host name on the machine.
     * 
     * @return The default host name on the machine.
     */
    public static String getDefaultHostName() {
        String defaultHostName = null;
        try {
            // The local address is resolved and then reverse-looked-up. If the reverse lookup
            // fails, getHostName returns the textual IP address instead of a name.
            InetAddress myHost = InetAddress.getByName(InetAddress.getLocalHost().getHostAddress());
            defaultHostName = myHost.getHostName();
            return defaultHostName;
        } catch (UnknownHostException e) {
            // A failure is raised as an Error, matching the handling of invalid properties.
            throw new Error("Couldn't get local hostname.", e);
        }
    }

    /**
     * Returns the default logging level integer.
     * 
     * @return The default logging level integer.
     */
    public static Integer getDefaultLoggingLevel() {
        // This equals OVERVIEW (1) | WARNINGS (2), the value castLogLevelToObject gives for
        // "OVERVIEW,WARNINGS".
        return 3;
    }

    /**
     * Creates the directory on the file system with the provided directory path.
     * 
     * @param directoryString The string representing the directory path.
     * @throws IOException If the directory can not be created.
     */
    public static void createDirectory(String directoryString) throws IOException {
        Path directoryPath = Paths.get(directoryString);
        // Only the last path element is created. This fails with an IOException if the parent is
        // missing or the directory already exists.
        Files.createDirectory(directoryPath);
    }

}
