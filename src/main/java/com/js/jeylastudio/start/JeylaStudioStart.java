/*
 * Installs, updates and then launches a separate core Java app from a per-user home folder. main
 * picks the release zip for the current OS from the classpath and creates ~/.jeylastudio and its
 * log. It then either unpacks the bundled release into bin (on first run, or when the bundled
 * version is newer than the one in bin/.currentVers) or applies an update waiting in the update
 * folder. Both paths use JsZip to check and unpack a zip that carries .currentVers.new and
 * optionally .currentJvm.new at its root. Those are promoted to .currentVers and .currentJvm,
 * which choose the version folder and the JVM used to start the core jar. After a failed child
 * exit, database lock files are removed; any other exception is logged and leftover release files
 * are deleted.
 */
package com.js.jeylastudio.start;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class JeylaStudioStart
{
    /**
     * Version of the release zip bundled in this jar; compared part by part with the installed
     * version from .currentVers to decide whether the bundled release is applied. Must stay as
     * three dot-separated integers, because main splits it on dots and parses each part.
     */
    private final static String version = "5.7.0";
    /**
     * Work out platform for zip file resource
     */
    private static String RELEASE_RESOURCE_NAME;
    /**
     * main copies one of these three names into RELEASE_RESOURCE_NAME and looks it up under
     * RELEASE_RESOURCE_PATH. That field stays null until main has chosen, so applyPackagedRelease
     * and the command builder must only run after that.
     */
    private final static String LINUX_RELEASE_RESOURCE_NAME = "linux-core-release.zip";
    private final static String MAC_RELEASE_RESOURCE_NAME = "mac-core-release.zip";
    private final static String WIN_RELEASE_RESOURCE_NAME = "windows-core-release.zip";
    /**
     * The leading slash makes Class.getResource resolve from the classpath root rather than
     * relative to this class's package.
     */
    private final static String RELEASE_RESOURCE_PATH = "/com/js/jeylastudio/start/release/";
    /**
     * File system constants.
     */
    private final static String STUDIOJEY_HOME = ".jeylastudio";
    /**
     * Folder names: bin under the home folder holds the unpacked version folders and marker files,
     * update under the home folder is where an update is picked up, and jvm and jar are subfolders
     * inside each version folder.
     */
    private final static String BIN_HOME = "bin";
    private final static String JVM_HOME = "jvm";
    private final static String JAR_HOME = "jar";
    private final static String UPDATE_HOME = "update";
    /**
     * An update folder without .ready is not applied: main aborts the update and deletes the whole
     * update folder, zip included.
     */
    private final static String UPDATE_READY_FILE = ".ready";
    private final static String UPDATE_ZIP_FILE = "update.zip";
    private final static String RELEASE_ZIP_FILE = "core-release.zip";
    /**
     * In bin, .currentVers holds on its first line the name of the version folder to start, and
     * .currentJvm names on its first line the folder that holds jvm/bin/java. The .new variants
     * come out of a release zip and replace the live ones only after unpacking succeeds.
     */
    private final static String CURRENT_VERS_FILE = ".currentVers";
    private final static String CURRENT_VERS_NEW_FILE = ".currentVers.new";
    private final static String CURRENT_JVM_FILE = ".currentJvm";
    private final static String CURRENT_JVM_NEW_FILE = ".currentJvm.new";
    /**
     * .jvmArgs sits inside each version folder; every line, blank ones included, becomes one
     * command-line argument after placeholder substitution.
     */
    private final static String JVM_ARGS_FILE = ".jvmArgs";
    private final static String APP_CORE_JAR_FILE = "jeylastudio-core.jar";
    /**
     * Relative launcher path inside a JVM folder, e.g. jvm/bin/java on Linux; main prefixes it
     * with bin/<folder named in .currentJvm>/.
     */
    private final static String JAVA_START_CMD = JVM_HOME + File.separatorChar + "bin" + File.separatorChar + "java";
    /**
     * Jvm arguments.
     */
    private final static String CORE_APP_HOME_PATTERN = "{CORE_APP_HOME}";
    /**
     * Placeholders allowed in .jvmArgs lines: {CORE_APP_HOME} is replaced by the active version
     * folder and {PATH_SEPARATOR} by File.separatorChar.
     */
    private final static String PATH_SEPARATOR_PATTERN = "{PATH_SEPARATOR}";
    /**
     * Added to the arguments only when the release name contains jar and the OS name contains win
     * or nux.
     */
    private final static String SYSTEM_PROPERTY_UI_SCALE = "-Dsun.java2d.uiScale.enabled=false";
    /**
     * Sets this system property to indicate that a system sys vm is being used.
     */
    private final static String SYSTEM_PROPERTY_SYS_VM = "-Djs.system.vm=true";
    /**
     * Both files are written only when the home folder is first created.
     */
    private final static String DO_NOT_REMOVE_FILE = "DO_NOT_REMOVE_THIS_FOLDER.txt";
    private final static String READ_ME_FILE = "readme.txt";
    /**
     * App db constants.
     */
    public final static String DB_DATA = "data";
    /**
     * Lock files are looked up as home/data/<db folder>/db.lck and dbex.lck for both the prod and
     * training folders, and deleted after the core app exits with a non-zero code.
     */
    public final static String DB_PROD = "studiojeyprod";
    public final static String DB_TRAINING = "studiojeytrain";
    public final static String DB_LOCK = "db.lck";
    public final static String DB_LOCK_EX = "dbex.lck";
    /**
     * File logging constants.
     */
    private final static int limit = 1000000; // 1 Mb
    /**
     * limit is the byte size per log file and numLogFiles the rotation count passed to
     * FileHandler, so at most three files of about 1 MB each are kept.
     */
    private final static int numLogFiles = 3;
    /**
     * One shared visitor with no state, reused for both the bundled-release and the update unpack.
     */
    private static final WalkFilesSetExecute fileWalkerExecute = new WalkFilesSetExecute();

    /**
     * Runs install, update and launch in one pass and blocks until the core app exits. Failures
     * inside the update branch are logged and the current version still starts. Any other
     * exception lands in the outer catch, which logs it and removes release leftovers instead of
     * rethrowing it.
     */
    public static void main(String[] args) throws Exception
    {
        try
        {
            /**
             * Work out the platform.
             */
            String OS = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
            // mac and darwin are tested before win because darwin itself contains win. Lowercasing
            // with a fixed locale keeps these substring tests independent of the user's locale.
            if ((OS.contains("mac")) || (OS.contains("darwin")))
            {
                RELEASE_RESOURCE_NAME = MAC_RELEASE_RESOURCE_NAME;
            }
            else if (OS.contains("win"))
            {
                RELEASE_RESOURCE_NAME = WIN_RELEASE_RESOURCE_NAME;
            }
            else if (OS.contains("nux"))
            {
                RELEASE_RESOURCE_NAME = LINUX_RELEASE_RESOURCE_NAME;
            }
            else
            {
                System.out.println("ERROR: Unable to determine platform. Exiting.");
                // Logging is not set up yet, so this failure is reported on stdout only.
                System.exit(1);
            }
            // Checked up front so that the later getResourceAsStream call in applyPackagedRelease
            // finds the resource.
            if (JeylaStudioStart.class.getResource(RELEASE_RESOURCE_PATH + RELEASE_RESOURCE_NAME) == null)
            {
                System.out.println("ERROR: Resource " + RELEASE_RESOURCE_NAME + " does not exist. Exiting.");
                System.exit(1);
            }
            // Falls back to the working folder when user.home is unset.
            String userHome = System.getProperty("user.home", ".");
            String studiojeyHome = userHome + File.separatorChar + STUDIOJEY_HOME;
            /**
             * Check and create the application's home directory.
             */
            File studiojeyHomeDir = new File(studiojeyHome);
            // mkdir creates only the last folder, so user.home must already exist; an existing
            // home folder is reused without touching its contents.
            if (!studiojeyHomeDir.exists())
            {
                // Create the home directory
                if (!studiojeyHomeDir.mkdir())
                {
                    System.out.println("Failed to create application home directory.. exiting.");
                    System.exit(1);
                }
                Files.createFile(Paths.get(studiojeyHome + File.separatorChar + DO_NOT_REMOVE_FILE));
                File doNotRemoveFile = new File(studiojeyHomeDir.getPath() + File.separatorChar + DO_NOT_REMOVE_FILE);
                doNotRemoveFile.createNewFile();
                File readMeFile = new File(studiojeyHomeDir.getPath() + File.separatorChar + READ_ME_FILE);
                readMeFile.createNewFile();
                // FileWriter truncates the file, so readme.txt holds exactly this text.
                try (FileWriter fileWriter = new FileWriter(readMeFile))
                {
                    fileWriter.write("This directory is used by application 'Jeyla Studio' (www.app-vendor.example). Do not delete or modify it. Doing so will cause data corruption and loss.");
                }
            }
            // Set logging configuration.
            FileHandler fh = new FileHandler(studiojeyHome + File.separatorChar + "jeylastudio-start.log", limit, numLogFiles, true);
            // With count 3 and no %g in the pattern, FileHandler appends the generation after a
            // dot (jeylastudio-start.log.0, .1, .2), and append mode keeps earlier runs. The
            // handler is attached to the class's named logger, which every later call looks up
            // again by the same name.
            fh.setFormatter(new JsLogFormatter());
            Logger.getLogger(JeylaStudioStart.class.getName()).addHandler(fh);
            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "**** Jeyla Studio Starter ****");
            String binHome = studiojeyHome + File.separatorChar + BIN_HOME;
            /**
             * Check and create the application's bin directory.
             */
            File binHomeDir = new File(binHome);
            // Check if the application is initialized and ready.
            if (!binHomeDir.exists())
            {
                // A missing bin folder alone marks a first run, whatever else the home folder
                // contains.
                Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Initialising application.");
                Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Creating the bin directory.");
                // Create the bin directory.
                if (!binHomeDir.mkdir())
                {
                    // Goes to the outer catch, so the core app is not started.
                    throw new Exception("Failed to create bin directory.. exiting.");
                }
                try
                {
                    applyPackagedRelease(binHomeDir);
                }
                catch (Exception ex)
                {
                    // Remove the half initialised bin directory so the next start initialises again.
                    JsFile.deleteDir(binHomeDir);
                    // Rethrown so the outer catch logs it and removes any leftover files; bin
                    // itself has already been removed here.
                    throw ex;
                }
            }
            else
            {
                Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "App previously initialised.");
                // A bin folder without .currentVers stops the start instead of triggering a
                // reinstall.
                File currentVersFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_VERS_FILE);
                if (!currentVersFile.exists())
                {
                    throw new Exception("Failed to start core app. App initialised without currentVers file.");
                }
                // This is the current version.
                List<String> currentVers = Files.readAllLines(currentVersFile.toPath());
                // Only the first line is used; an empty file throws IndexOutOfBoundsException,
                // which the outer catch handles like any other start failure.
                String existingVersion = currentVers.get(0);
                // Work out if the installed app is actually newer than the version packaged in this program.
                int existingMajor = Integer.parseInt(existingVersion.split("\\.")[0]);
                int existingMinor = Integer.parseInt(existingVersion.split("\\.")[1]);
                int existingBug = Integer.parseInt(existingVersion.split("\\.")[2]);
                int packagedMajor = Integer.parseInt(version.split("\\.")[0]);
                int packagedMinor = Integer.parseInt(version.split("\\.")[1]);
                int packagedBug = Integer.parseInt(version.split("\\.")[2]);
                // Start assuming false and check whether the packaged version is newer.
                boolean packagedVersionNewer = false;
                // Worked cases with the bundled 5.7.0: installed 4.9.3 is older by the major test,
                // and installed 5.6.9 is older by the minor test, since 7 > 6 with equal majors.
                // Installed 5.7.0 or 6.1.0 sets nothing, so the bundled release is skipped and the
                // update folder is checked instead.
                if (packagedMajor > existingMajor)
                {
                    packagedVersionNewer = true;
                }
                else if ((packagedMinor > existingMinor) && (packagedMajor >= existingMajor))
                {
                    packagedVersionNewer = true;
                }
                else if ((packagedBug > existingBug) && (packagedMinor >= existingMinor) && (packagedMajor >= existingMajor))
                {
                    packagedVersionNewer = true;
                }
                if (packagedVersionNewer)
                {
                    Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Applying newer version release.");
                    // Unpacks over the existing bin without clearing it first. The update folder
                    // is not looked at on this start, and a failure here skips the launch through
                    // the outer catch.
                    applyPackagedRelease(binHomeDir);
                }
                else
                {
                    Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "App running latest version, no need to apply release.");
                    Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Checking for update.");
                    String upgradeHome = studiojeyHome + File.separatorChar + UPDATE_HOME;
                    /**
                     * Apply a release update if it exists.
                     */
                    // Located and check the readiness for an update.
                    File upgradeHomeDir = new File(upgradeHome);
                    // Any failure from here to the end of this try is caught below and followed by
                    // cleanup. The launch then continues with whatever version .currentVers
                    // already names.
                    if (upgradeHomeDir.exists())
                    {
                        try
                        {
                            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Found update directory.. checking if ready.");
                            File readyFile = new File(upgradeHome + File.separatorChar + UPDATE_READY_FILE);
                            if (!readyFile.exists())
                            {
                                throw new Exception("Aborting update. Ready file does not exist.");
                            }
                            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Update ready to apply.");
                            // update.zip is only looked for once .ready exists.
                            File updateZipFile = new File(upgradeHome + File.separatorChar + UPDATE_ZIP_FILE);
                            if (!updateZipFile.exists())
                            {
                                throw new Exception("Aborting update. Zip file does not exist.");
                            }
                            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Found zip file, checking..");
                            try
                            {
                                // isValid reports only by throwing, and its detailed message is
                                // replaced, so the log shows just the generic reason.
                                JsZip.isValid(updateZipFile);
                            }
                            catch (Exception ex)
                            {
                                throw new Exception("Aborting update. Zip file is not valid.");
                            }
                            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Update zip file valid. Unpacking..");
                            try
                            {
                                // The update is unpacked straight into bin next to the existing
                                // version folders, so its .currentVers.new lands at bin's root.
                                // The trailing separator is needed because unZip joins paths by
                                // string concatenation.
                                JsZip.unZip(updateZipFile.getPath(), binHomeDir.getPath() + File.separatorChar);
                            }
                            catch (IOException ex)
                            {
                                throw new Exception("Aborting update. Failed to unpack: " + ex.getMessage());
                            }
                            // The update zip must therefore carry .currentVers.new at its own
                            // root.
                            File currentVersNewFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_VERS_NEW_FILE);
                            if (!currentVersNewFile.exists())
                            {
                                throw new Exception("Failed to update. Missing currentVers.new file.");
                            }
                            List<String> updateCurrentVersNew = Files.readAllLines(currentVersNewFile.toPath());
                            // The first line names the new version folder; e.g. 5.8.0 makes
                            // bin/5.8.0/jvm the folder whose files are marked executable.
                            String updateVersion = updateCurrentVersNew.get(0);
                            // If the binaries are in the release we need to make the JAVA binary executable.
                            // This is because on non-POSIX compliant systems (Windows etc), executable is lost.
                            if (!RELEASE_RESOURCE_NAME.contains("jar"))
                            {
                                File jvmHome = new File(binHomeDir.getPath() + File.separatorChar + updateVersion + File.separatorChar + JVM_HOME);
                                Files.walkFileTree(jvmHome.toPath(), fileWalkerExecute);
                            }
                            // Check the updateVersion is a version newer than any version we already have.
                            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Checking update version is newer..");
                            // Work out if the update version is actually newer than the installed version.
                            int updateMajor = Integer.parseInt(updateVersion.split("\\.")[0]);
                            int updateMinor = Integer.parseInt(updateVersion.split("\\.")[1]);
                            int updateBug = Integer.parseInt(updateVersion.split("\\.")[2]);
                            // Start assuming false and check whether the update version is newer.
                            boolean updateVersionNewer = false;
                            if (updateMajor > existingMajor)
                            {
                                updateVersionNewer = true;
                            }
                            else if ((updateMinor > existingMinor) && (updateMajor >= existingMajor))
                            {
                                updateVersionNewer = true;
                            }
                            else if ((updateBug > existingBug) && (updateMinor >= existingMinor) && (updateMajor >= existingMajor))
                            {
                                updateVersionNewer = true;
                            }
                            // A rejected update has its .new markers removed before the throw, and
                            // the catch below then deletes the update folder. The live
                            // .currentVers and .currentJvm are never touched on this path.
                            if (!updateVersionNewer)
                            {
                                // Delete currentVers.new and currentJvm.new files.
                                Files.delete(currentVersNewFile.toPath());
                                File currentJvmNewFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_JVM_NEW_FILE);
                                if (currentJvmNewFile.exists())
                                {
                                    Files.delete(currentJvmNewFile.toPath());
                                }
                                throw new Exception("Aborting update. Update version is not newer than existing version.");
                            }
                            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Update version is newer.");
                            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Overwriting currentVers file with new.");
                            // Over write currentVers file with new one.
                            Files.copy(currentVersNewFile.toPath(), currentVersFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            // Copy across the currentJvm.new file to the currentJvm file if it exists.
                            File currentJvmNewFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_JVM_NEW_FILE);
                            // The JVM marker is optional in an update: without .currentJvm.new,
                            // the new version starts on the JVM folder already named in
                            // .currentJvm.
                            if (currentJvmNewFile.exists())
                            {
                                Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Overwriting currentJvm file with new.");
                                File currentJvmFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_JVM_FILE);
                                Files.copy(currentJvmNewFile.toPath(), currentJvmFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            // Cleanup order: the update folder first, then the .new markers in
                            // bin, then any core-release.zip still present in bin.
                            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Update applied. Cleaning up..");
                            // Clean up - delete the entire update directory and the currentVers.new file.
                            if (upgradeHomeDir.exists())
                            {
                                JsFile.deleteDir(upgradeHomeDir);
                            }
                            Files.delete(currentVersNewFile.toPath());
                            if (currentJvmNewFile.exists())
                            {
                                Files.delete(currentJvmNewFile.toPath());
                            }
                            File targetReleaseZip = new File(binHomeDir.getPath() + File.separatorChar + RELEASE_ZIP_FILE);
                            if (targetReleaseZip.exists())
                            {
                                Files.delete(targetReleaseZip.toPath());
                            }
                        }
                        catch (Exception ex)
                        {
                            // Logged at INFO and not rethrown, so an update failure never stops
                            // the launch of the current version.
                            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, ex.getMessage());
                            // Always delete the weird update directory & currentVers.new if it exists.
                            if (upgradeHomeDir.exists())
                            {
                                // Removing the folder means the same update is not tried again on
                                // the next start; a new .ready and zip must be placed there.
                                JsFile.deleteDir(upgradeHomeDir);
                            }
                            File currentVersNewFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_VERS_NEW_FILE);
                            if (currentVersNewFile.exists())
                            {
                                Files.delete(currentVersNewFile.toPath());
                            }
                            File currentJvmNewFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_JVM_NEW_FILE);
                            if (currentJvmNewFile.exists())
                            {
                                Files.delete(currentJvmNewFile.toPath());
                            }
                        }
                    }
                    else
                    {
                        Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "No update found.");
                    }
                }
            }
            /**
             * Start core app.
             */
            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Starting core app.");
            // This is the version we should be running.
            File currentVersFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_VERS_FILE);
            // Read again after any install or update, so the version just promoted is the one
            // launched.
            if (!currentVersFile.exists())
            {
                throw new Exception("Failed to start core app. Missing currentVers file.");
            }
            List<String> currentVers = Files.readAllLines(currentVersFile.toPath());
            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "CurrentVers:{0}", currentVers.get(0));
            // Example: bin /home/u/.jeylastudio/bin with version 5.7.0 gives
            // /home/u/.jeylastudio/bin/5.7.0/.jvmArgs.
            File jvmArgsFile = new File(binHomeDir.getPath() + File.separatorChar + currentVers.get(0) + File.separatorChar + JVM_ARGS_FILE);
            if (!jvmArgsFile.exists())
            {
                throw new Exception("Failed to start core app. Missing jvmArgs file.");
            }
            List<String> jvmArgs = Files.readAllLines(jvmArgsFile.toPath());
            // Platform dependent.
            if (RELEASE_RESOURCE_NAME.contains("jar"))
            {
                // This will only be applied with an old fashioned Jar file release.
                String platform = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
                if ((platform.contains("win")) || (platform.contains("nux")))
                {
                    jvmArgs.add(SYSTEM_PROPERTY_UI_SCALE);
                }
                // Used to trigger - don't run jvm select process if using a sys java instance.
                jvmArgs.add(SYSTEM_PROPERTY_SYS_VM);
            }
            // Cosmetic.
            String allJvmArgs = "";
            // Example: with core home /home/u/.jeylastudio/bin/5.7.0, the line
            // -Dlib={CORE_APP_HOME}{PATH_SEPARATOR}lib becomes
            // -Dlib=/home/u/.jeylastudio/bin/5.7.0/lib on Linux. This joined string only feeds the
            // log line; the command below repeats the substitution for each argument.
            for (String jvmArg : jvmArgs)
            {
                allJvmArgs += " " + jvmArg.replace(CORE_APP_HOME_PATTERN, binHomeDir.getPath() + File.separatorChar + currentVers.get(0))
                        .replace(PATH_SEPARATOR_PATTERN, String.valueOf(File.separatorChar));
            }
            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "jvmArgs:{0}", allJvmArgs);
            // Build the execution command for the relevant version.
            String exeDir = binHomeDir.getPath() + File.separatorChar + currentVers.get(0) + File.separatorChar;
            ArrayList<String> command = new ArrayList<>();
            // The command is laid out as the java launcher, then -jar, then each substituted
            // .jvmArgs line in file order, then the core jar path last.
            if (RELEASE_RESOURCE_NAME.contains("jar"))
            {
                // If we are running on a system java instance.
                command.add("java");
            }
            else
            {
                // The JVM folder is chosen separately from the version folder, so .currentJvm can
                // name a JVM unpacked by an earlier release. When the marker is missing, the
                // bundled release is installed first, and the marker is then read again.
                File currentJvmFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_JVM_FILE);
                if (!currentJvmFile.exists())
                {
                    applyPackagedRelease(binHomeDir);
                }
                List<String> currentJvmLines = Files.readAllLines(currentJvmFile.toPath());
                String targetJvmDir = currentJvmLines.get(0).trim();
                // Example: .currentJvm holding 5.7.0 on Linux gives bin/5.7.0/jvm/bin/java. trim
                // drops trailing spaces or a carriage return from the line.
                command.add(binHomeDir.getPath() + File.separatorChar + targetJvmDir + File.separatorChar + JAVA_START_CMD);
            }
            command.add("-jar");
            jvmArgs.forEach((jvmArg)
                    ->
            {
                command.add(jvmArg.replace(CORE_APP_HOME_PATTERN, binHomeDir.getPath() + File.separatorChar + currentVers.get(0))
                        .replace(PATH_SEPARATOR_PATTERN, String.valueOf(File.separatorChar)));
            });
            // Example: bin/5.7.0/jar/jeylastudio-core.jar for version 5.7.0.
            command.add(exeDir + JAR_HOME + File.separatorChar + APP_CORE_JAR_FILE);
            ProcessBuilder builder = new ProcessBuilder(command);
            // The child shares this process's standard input, output and error, so its console
            // output appears where the starter was run.
            builder.inheritIO();
            Process p = builder.start();
            // get blocks until the child ends, and only exit code 0 counts as clean; any other
            // code leads to the lock-file cleanup below.
            Future<Boolean> exitValue = p.onExit().thenApply(proc -> proc.exitValue() == 0);
            if (exitValue.get())
            {
                Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Core app started and exited cleanly.");
            }
            else
            {
                Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Core app exited with error.");
                // Clean up the lock file from the training and prod db.
                String trainingDbLockFileName = studiojeyHome + File.separatorChar + DB_DATA + File.separatorChar + DB_TRAINING + File.separatorChar + DB_LOCK;
                File trainingDbLockFile = new File(trainingDbLockFileName);
                if (trainingDbLockFile.exists())
                {
                    Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Removed db.lck file from training db.");
                    Files.delete(trainingDbLockFile.toPath());
                }
                String trainingDbLockExFileName = studiojeyHome + File.separatorChar + DB_DATA + File.separatorChar + DB_TRAINING + File.separatorChar + DB_LOCK_EX;
                File trainingDbLockExFile = new File(trainingDbLockExFileName);
                if (trainingDbLockExFile.exists())
                {
                    Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Removed dbex.lck file from training db.");
                    Files.delete(trainingDbLockExFile.toPath());
                }
                String prodDbLockFileName = studiojeyHome + File.separatorChar + DB_DATA + File.separatorChar + DB_PROD + File.separatorChar + DB_LOCK;
                File prodDbLockFile = new File(prodDbLockFileName);
                if (prodDbLockFile.exists())
                {
                    Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Removed db.lck file from prod db.");
                    Files.delete(prodDbLockFile.toPath());
                }
                String prodDbLockExFileName = studiojeyHome + File.separatorChar + DB_DATA + File.separatorChar + DB_PROD + File.separatorChar + DB_LOCK_EX;
                File prodDbLockExFile = new File(prodDbLockExFileName);
                if (prodDbLockExFile.exists())
                {
                    Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Removed dbex.lck file from prod db.");
                    Files.delete(prodDbLockExFile.toPath());
                }
            }
        }
        catch (Exception ex)
        {
            // The try block's locals are out of scope here, so the paths are rebuilt from
            // user.home. The original exception is logged at SEVERE and not rethrown, so main
            // returns after these deletions unless one of them throws.
            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.SEVERE, ex.getMessage());
            // Software failure so clean up.
            String userHome = System.getProperty("user.home", ".");
            String studiojeyHome = userHome + File.separatorChar + STUDIOJEY_HOME;
            String binHome = studiojeyHome + File.separatorChar + BIN_HOME;
            File binHomeDir = new File(binHome);
            // Always delete currentVers.new, currentJvm.new & core-release.zip if they exist.
            File currentVersNewFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_VERS_NEW_FILE);
            if (currentVersNewFile.exists())
            {
                Files.delete(currentVersNewFile.toPath());
            }
            File currentJvmNewFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_JVM_NEW_FILE);
            if (currentJvmNewFile.exists())
            {
                Files.delete(currentJvmNewFile.toPath());
            }
            File targetReleaseZip = new File(binHomeDir.getPath() + File.separatorChar + RELEASE_ZIP_FILE);
            if (targetReleaseZip.exists())
            {
                Files.delete(targetReleaseZip.toPath());
            }
        }
    }

    /**
     * Installs the release bundled on the classpath into bin: copies it to bin/core-release.zip,
     * validates and unpacks it, and marks the new version's JVM files executable. It then promotes
     * .currentVers.new and any .currentJvm.new to the live markers and deletes the zip and the
     * .new files. Requires main to have set RELEASE_RESOURCE_NAME and confirmed the resource
     * exists. On failure it throws and may leave the zip and .new files in bin for main's outer
     * catch.
     */
    private static void applyPackagedRelease(File binHomeDir) throws Exception
    {
        File targetReleaseZip = new File(binHomeDir.getPath() + File.separatorChar + RELEASE_ZIP_FILE);
        Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Copying release zip.");
        // REPLACE_EXISTING overwrites any core-release.zip already in bin.
        Files.copy(JeylaStudioStart.class.getResourceAsStream(RELEASE_RESOURCE_PATH + RELEASE_RESOURCE_NAME), targetReleaseZip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try
        {
            JsZip.isValid(targetReleaseZip);
        }
        catch (Exception ex)
        {
            // The detailed ZipException message from isValid is dropped here.
            throw new Exception("Release validation failed. Zip file is not valid.");
        }
        Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Unpacking release.");
        // Unpacks over bin in place; files already there with the same names are overwritten by
        // extractFile.
        JsZip.unZip(targetReleaseZip.getPath(), binHomeDir.getPath() + File.separatorChar);
        File currentVersNewFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_VERS_NEW_FILE);
        if (!currentVersNewFile.exists())
        {
            throw new Exception("Failed to apply new release. Missing currentVers.new file.");
        }
        List<String> updateCurrentVers = Files.readAllLines(currentVersNewFile.toPath());
        String updateVersion = updateCurrentVers.get(0);
        // If the binaries are in the release we need to make the JAVA binary executable.
        // This is because on non-POSIX compliant systems (Windows etc), executable is lost.
        if (!RELEASE_RESOURCE_NAME.contains("jar"))
        {
            File jvmHome = new File(binHomeDir.getPath() + File.separatorChar + updateVersion + File.separatorChar + JVM_HOME);
            Files.walkFileTree(jvmHome.toPath(), fileWalkerExecute);
        }
        Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Overwriting currentVers file with new.");
        // Over write current vers file with the new one.
        File currentVersFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_VERS_FILE);
        // The live marker changes only after the unpack and the executable pass have succeeded, so
        // an earlier failure leaves the previous version selected.
        Files.copy(currentVersNewFile.toPath(), currentVersFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Copy across the currentJvm.new file to the currentJvm file if it exists.
        File currentJvmNewFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_JVM_NEW_FILE);
        if (currentJvmNewFile.exists())
        {
            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Overwriting currentJvm file with new.");
            File currentJvmFile = new File(binHomeDir.getPath() + File.separatorChar + CURRENT_JVM_FILE);
            Files.copy(currentJvmNewFile.toPath(), currentJvmFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Runs last, so a failure in any earlier step leaves these files for main's outer catch to
        // delete.
        Files.delete(targetReleaseZip.toPath());
        Files.delete(currentVersNewFile.toPath());
        if (currentJvmNewFile.exists())
        {
            Files.delete(currentJvmNewFile.toPath());
        }
    }

    /**
     * Visitor for Files.walkFileTree that never skips or stops, so every file under the start
     * folder is reached.
     */
    public static class WalkFilesSetExecute extends SimpleFileVisitor<Path>
    {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attr)
        {
            // Only regular files are marked; setExecutable(true) sets the execute permission for
            // the owner only.
            if (attr.isRegularFile())
            {
                File regularFile = new File(file.toUri());
                regularFile.setExecutable(true);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc)
        {
            // Logs only the file name and carries on. A start folder that does not exist also ends
            // up here, so the walk does not abort the install.
            Logger.getLogger(JeylaStudioStart.class.getName()).log(Level.INFO, "Failure walking file path:{0}", file.getFileName());
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Utility class for line level logging feedback.
     */
    public static class JsLogFormatter extends Formatter
    {
        @Override
        public String format(LogRecord rec)
        {
            // Each record gets the time of formatting rather than the record's own time, plus the
            // source class and level. formatMessage fills {0} parameters such as the version in
            // CurrentVers:{0}, and each record ends with a newline.
            return new Date() + " - " + rec.getSourceClassName() + " - " + rec.getLevel() + ": " + formatMessage(rec) + "\n";
        }
    }

    public static class JsZip
    {
        /**
         * A method to check if a zip file is valid.
         *
         * @throws java.lang.Exception
         */
        public static void isValid(File file) throws Exception
        {
            // Opening a ZipFile reads the archive's central directory, so a truncated or non-zip
            // file fails here before anything is extracted. ZipException is caught first because
            // it is a subclass of IOException. Returning normally means valid.
            try
            {
                // attempts to open the zip file
                ZipFile zipFile = new ZipFile(file);
                // close the file
                zipFile.close();
            }
            catch (ZipException e)
            {
                throw new Exception("Corrupted zip file, " + e.getMessage());
            }
            catch (IOException e)
            {
                throw new Exception("Unable to read zip file, " + e.getMessage());
            }
        }

        /**
         * Extracts a zip file to a designated destination.
         *
         * @param zipFile The zip file to be unpacked.
         * @param outputFolder The base output folder where the zip file should
         * be unpacked.
         *
         * @throws java.io.IOException
         */
        public static void unZip(String zipFile, String outputFolder) throws IOException
        {
            // Reads entries one after another from the stream. outputFolder must end with a
            // separator, because every target path is outputFolder plus the entry name.
            try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile)))
            {
                ZipEntry entry = zipIn.getNextEntry();
                // iterates over entries in the zip file.
                while (entry != null)
                {
                    String entryName = entry.getName();
                    // Reject entries that would be written outside the output folder.
                    String outputCanonical = new File(outputFolder).getCanonicalPath() + File.separator;
                    // Example with outputFolder /h/.jeylastudio/bin/: entry 5.7.0/jar/a.jar
                    // resolves inside it and passes, while ../x resolves to /h/.jeylastudio/x,
                    // which lacks the prefix. In that case the whole unpack stops with an
                    // IOException, and entries written earlier stay on disk.
                    if (!new File(outputFolder + entryName).getCanonicalPath().startsWith(outputCanonical))
                    {
                        throw new IOException("Zip entry outside target folder: " + entryName);
                    }
                    // Parent folders are made from the entry name because a zip need not list a
                    // directory entry before the files inside it.
                    File entryFile = new File(entryName);
                    String entryDirectory = entryFile.getParent();
                    if (entryDirectory != null)
                    {
                        File parentDir = new File(outputFolder + entryDirectory);
                        if (!parentDir.exists())
                        {
                            parentDir.mkdirs();
                        }
                    }
                    String filePath = outputFolder + entry.getName();
                    if (!entry.isDirectory())
                    {
                        // if it is a file, extract it.
                        extractFile(zipIn, filePath);
                    }
                    else
                    {
                        // if the entry is a directory, make the directory.
                        File dir = new File(filePath);
                        dir.mkdirs();
                    }
                    // closeEntry skips any unread bytes so getNextEntry starts at the next header;
                    // a null entry ends the loop.
                    zipIn.closeEntry();
                    entry = zipIn.getNextEntry();
                }
            }
        }

        /**
         * Writes an individual zip file entry.
         *
         * @param zipIn The zip input stream
         * @param filePath The path of the file to write.
         * @throws IOException
         */
        public static void extractFile(ZipInputStream zipIn, String filePath) throws IOException
        {
            // Copies only the current entry, since read returns -1 at the end of this entry rather
            // than of the whole zip. The target file is created or truncated, and zipIn stays open
            // for the caller's next entry.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath)))
            {
                byte[] bytesIn = new byte[4096];
                int read = 0;
                while ((read = zipIn.read(bytesIn)) != -1)
                {
                    bos.write(bytesIn, 0, read);
                }
            }
        }
    }

    public static class JsFile
    {
        /**
         * Deletes depth first, children before the folder, because File.delete fails on a
         * non-empty directory; a plain file is deleted directly. A null listing raises
         * NullPointerException. The first failed delete throws IOException, and anything removed
         * before it stays removed.
         */
        public static void deleteDir(File path) throws IOException
        {
            if (path.isDirectory())
            {
                for (File child : Objects.requireNonNull(path.listFiles()))
                {
                    deleteDir(child);
                }
            }
            if (!path.delete())
            {
                throw new IOException("Failed to delete " + path.getPath());
            }
        }
    }
}
