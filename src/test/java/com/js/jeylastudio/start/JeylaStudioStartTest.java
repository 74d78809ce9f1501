/*
 * Drives the starter end to end by launching its main in a separate JVM whose user.home is a JUnit
 * temp folder and whose os.name is overridden, then checks the files it leaves under .jeylastudio
 * and the text it printed. Most tests begin with a first Linux start that installs version 5.7.0.
 * They then alter the bin, update or data folders and start again. The start helper builds the
 * child command line and collects its output, while writeZip builds update archives and a hostile
 * zip.
 */
package com.js.jeylastudio.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the starter's main in a child JVM, as a user starts it, on the packaged release that the build assembles.
 */
public class JeylaStudioStartTest
{
    /**
     * The starter prints and logs this as its last line after the core app's JVM exits 0, so tests
     * match it at the end of the log or anywhere in the output.
     */
    private static final String STARTED = "Core app started and exited cleanly.";

    /**
     * JUnit gives every test its own empty folder, so each test's first start is a fresh install.
     */
    @TempDir
    Path home;

    @Test
    public void firstStartInstallsThePackagedReleaseAndStartsTheCoreApp() throws Exception
    {
        String output = start(home, "Linux");
        Path studiojeyHome = home.resolve(".jeylastudio");
        Path bin = studiojeyHome.resolve("bin");
        assertTrue(Files.exists(studiojeyHome.resolve("DO_NOT_REMOVE_THIS_FOLDER.txt")));
        assertTrue(Files.size(studiojeyHome.resolve("readme.txt")) > 0);
        assertEquals("5.7.0", Files.readAllLines(bin.resolve(".currentVers")).get(0));
        assertEquals("5.7.0", Files.readAllLines(bin.resolve(".currentJvm")).get(0));
        assertTrue(Files.isExecutable(bin.resolve("5.7.0/jvm/bin/java")));
        for (String stale : List.of("core-release.zip", ".currentVers.new", ".currentJvm.new"))
        {
            assertFalse(Files.exists(bin.resolve(stale)), stale);
        }
        List<String> log = Files.readAllLines(studiojeyHome.resolve("jeylastudio-start.log.0"));
        assertTrue(log.get(log.size() - 1).endsWith(STARTED), output);
        // The trailing space makes the match fail if the logged home merely begins with this path
        // and continues.
        assertTrue(log.stream().anyMatch(line -> line.contains("jvmArgs: -Djs.core.home=" + bin.resolve("5.7.0") + " ")), output);
        // A core app that prints more than a pipe holds runs to its end.
        Files.writeString(bin.resolve("5.7.0/jvm/bin/java"), "#!/bin/sh\nhead -c 1000000 /dev/zero\nexec java \"$@\"\n");
        // endsWith with the line separator proves that nothing is printed after the success line.
        assertTrue(start(home, "Linux").endsWith(STARTED + System.lineSeparator()));
        // A first start whose release fails to install leaves no bin, so the next start installs it.
        Path brokenHome = Files.createDirectory(home.resolve("broken"));
        // The folder mirrors the release resource's package path, so putting this classes folder
        // first on the class path shadows the packaged Linux zip with invalid bytes.
        Path broken = Files.createDirectories(brokenHome.resolve("classes/com/js/jeylastudio/start/release"));
        Files.writeString(broken.resolve("linux-core-release.zip"), "not a zip");
        assertTrue(start(brokenHome, "Linux", brokenHome.resolve("classes")).contains("Release validation failed."));
        assertFalse(Files.exists(brokenHome.resolve(".jeylastudio/bin")));
        // Without the shadowing folder, the real resource is used and the install succeeds from a
        // clean state.
        assertTrue(start(brokenHome, "Linux").contains(STARTED));
        // Mac and Windows install from their own zips; on this machine the JDK cannot start a process as Windows.
        for (String osName : List.of("Mac OS X", "Windows 10"))
        {
            // Spaces are replaced so that each platform gets a plain folder name of its own.
            Path platformHome = Files.createDirectory(home.resolve(osName.replace(' ', '_')));
            // The output is ignored here because only the install is checked for these platforms.
            start(platformHome, osName);
            assertEquals("5.7.0", Files.readAllLines(platformHome.resolve(".jeylastudio/bin/.currentVers")).get(0));
            assertTrue(Files.isExecutable(platformHome.resolve(".jeylastudio/bin/5.7.0/jvm/bin/java")));
        }
    }

    @Test
    public void laterStartsReplaceAnOlderVersionAndKeepANewerOne() throws Exception
    {
        start(home, "Linux");
        Path bin = home.resolve(".jeylastudio/bin");
        // Marking the install as 5.6.9 makes it older than the packaged 5.7.0, so the starter must
        // reapply the release.
        Files.writeString(bin.resolve(".currentVers"), "5.6.9\n");
        String output = start(home, "Linux");
        assertTrue(output.contains("Applying newer version release."), output);
        assertTrue(output.contains("CurrentVers:5.7.0") && output.contains(STARTED), output);
        assertEquals("5.7.0", Files.readAllLines(bin.resolve(".currentVers")).get(0));

        // Moving rather than copying 5.7.0 lets the final check prove that the packaged release
        // was not unpacked again over the newer install.
        Files.move(bin.resolve("5.7.0"), bin.resolve("5.8.0"));
        Files.writeString(bin.resolve(".currentVers"), "5.8.0\n");
        Files.writeString(bin.resolve(".currentJvm"), "5.8.0\n");
        output = start(home, "Linux");
        assertTrue(output.contains("CurrentVers:5.8.0") && output.contains(STARTED), output);
        assertEquals("5.8.0", Files.readAllLines(bin.resolve(".currentVers")).get(0));
        assertFalse(Files.exists(bin.resolve("5.7.0")));
    }

    @Test
    public void readyUpdateIsAppliedAndStarted() throws Exception
    {
        start(home, "Linux");
        Path bin = home.resolve(".jeylastudio/bin");
        // TreeMap writes the entries in sorted key order, while Map.of has no defined iteration
        // order.
        Map<String, byte[]> entries = new TreeMap<>(Map.of(".currentVers.new", "5.8.0\n".getBytes(), ".currentJvm.new", "5.8.0\n".getBytes()));
        try (Stream<Path> files = Files.walk(bin.resolve("5.7.0")))
        {
            // The cast lets the stream's iterator drive a for-each loop, so readAllBytes can throw
            // IOException straight out of the test.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                // Every installed file is copied under a 5.8.0/ prefix, so the update holds a full
                // runnable version next to its two version files.
                entries.put("5.8.0/" + bin.resolve("5.7.0").relativize(file), Files.readAllBytes(file));
            }
        }
        Path update = Files.createDirectory(home.resolve(".jeylastudio/update"));
        writeZip(update.resolve("update.zip"), entries);
        // The .ready marker is required: the refusal test shows that an update without it is
        // aborted.
        Files.createFile(update.resolve(".ready"));
        String output = start(home, "Linux");
        assertEquals("5.8.0", Files.readAllLines(bin.resolve(".currentVers")).get(0));
        assertEquals("5.8.0", Files.readAllLines(bin.resolve(".currentJvm")).get(0));
        assertFalse(Files.exists(update));
        assertFalse(Files.exists(bin.resolve(".currentVers.new")));
        assertTrue(Files.isExecutable(bin.resolve("5.8.0/jvm/bin/java")));
        assertTrue(output.contains("-Djs.core.home=" + bin.resolve("5.8.0") + " ") && output.contains(STARTED), output);
    }

    @Test
    public void refusedUpdatesAreRemovedAndTheInstalledVersionStarts() throws Exception
    {
        start(home, "Linux");
        Path bin = home.resolve(".jeylastudio/bin");
        Path update = home.resolve(".jeylastudio/update");
        for (String refusal : List.of("Ready file does not exist.", "Zip file is not valid.", "Update version is not newer"))
        {
            // The folder is recreated on each round because the starter deletes it after every
            // refusal.
            Files.createDirectory(update);
            if (refusal.startsWith("Zip"))
            {
                Files.writeString(update.resolve("update.zip"), "not a zip");
            }
            else
            {
                // Version 5.6.0 is older than 5.7.0, and the Ready case also uses this otherwise
                // valid zip, so each round fails on just one check.
                writeZip(update.resolve("update.zip"), Map.of(".currentVers.new", "5.6.0\n".getBytes()));
            }
            if (!refusal.startsWith("Ready"))
            {
                Files.createFile(update.resolve(".ready"));
            }
            String output = start(home, "Linux");
            assertTrue(output.contains("Aborting update. " + refusal), output);
            assertTrue(output.contains("CurrentVers:5.7.0") && output.contains(STARTED), output);
            assertFalse(Files.exists(update));
            assertFalse(Files.exists(bin.resolve(".currentVers.new")));
            assertEquals("5.7.0", Files.readAllLines(bin.resolve(".currentVers")).get(0));
        }
    }

    @Test
    public void coreAppErrorRemovesTheDatabaseLockFiles() throws Exception
    {
        start(home, "Linux");
        // An unknown -XX option stops the core app's JVM from starting, which gives the non-zero
        // exit the starter reports as an error.
        Files.writeString(home.resolve(".jeylastudio/bin/5.7.0/.jvmArgs"), "-XX:+NoSuchStarterTestOption\n");
        for (String db : List.of("studiojeyprod", "studiojeytrain"))
        {
            Path dbDir = Files.createDirectories(home.resolve(".jeylastudio/data/" + db));
            // keep.dat checks that only the two lock files are removed and other database files
            // stay.
            for (String file : List.of("db.lck", "dbex.lck", "keep.dat"))
            {
                Files.createFile(dbDir.resolve(file));
            }
        }
        String output = start(home, "Linux");
        assertTrue(output.contains("Core app exited with error."), output);
        for (String db : List.of("studiojeyprod", "studiojeytrain"))
        {
            Path dbDir = home.resolve(".jeylastudio/data/" + db);
            assertFalse(Files.exists(dbDir.resolve("db.lck")));
            assertFalse(Files.exists(dbDir.resolve("dbex.lck")));
            assertTrue(Files.exists(dbDir.resolve("keep.dat")));
        }
    }

    @Test
    public void failedStartRemovesStaleReleaseFiles() throws Exception
    {
        // The bin folder holds only leftover release files and no .currentVers, so the start
        // fails.
        Path bin = Files.createDirectories(home.resolve(".jeylastudio/bin"));
        for (String stale : List.of("core-release.zip", ".currentVers.new", ".currentJvm.new"))
        {
            Files.createFile(bin.resolve(stale));
        }
        String output = start(home, "Linux");
        assertTrue(output.contains("App initialised without currentVers file."), output);
        try (Stream<Path> left = Files.list(bin))
        {
            // Every leftover file is removed, leaving bin empty.
            assertEquals(0, left.count());
        }
    }

    @Test
    public void unknownPlatformMakesNoHome() throws Exception
    {
        // The name matches none of Linux, Mac or Windows.
        String output = start(home, "Plan Nine");
        assertTrue(output.contains("ERROR: Unable to determine platform. Exiting."), output);
        assertFalse(Files.exists(home.resolve(".jeylastudio")));
    }

    @Test
    public void unZipRefusesAnEntryOutsideTheTargetFolder() throws Exception
    {
        Path zip = home.resolve("evil.zip");
        // The entry name climbs one level out of any folder it is unpacked into.
        writeZip(zip, Map.of("../outside.txt", "x".getBytes()));
        Path target = Files.createDirectory(home.resolve("target"));
        // unZip takes plain strings, so the target gets a trailing separator to mark it as a
        // folder.
        assertThrows(IOException.class, () -> JeylaStudioStart.JsZip.unZip(zip.toString(), target + File.separator));
        assertFalse(Files.exists(home.resolve("outside.txt")));
    }

    /**
     * Starts the starter's main in a child JVM with the given home and platform, and any classes before its own;
     * returns all it printed, or what it printed in a minute if it hangs.
     */
    private static String start(Path userHome, String osName, Path... classesFirst) throws Exception
    {
        // The starter's class path is the location its compiled class was loaded from.
        String classes = Paths.get(JeylaStudioStart.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        for (Path first : classesFirst)
        {
            // Each path is prepended, so the last one given ends up first: given a and b, the
            // result is b:a:classes.
            classes = first + File.pathSeparator + classes;
        }
        // Sending output to a file instead of a pipe means the child never blocks on unread
        // output, and what it printed survives a forced kill.
        Path output = userHome.resolve("starter-output.txt");
        // The child runs on the same java installation as the test.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + userHome, "-Dos.name=" + osName, "-cp", classes, JeylaStudioStart.class.getName())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        if (!process.waitFor(1, TimeUnit.MINUTES))
        {
            // The core app's JVM is a descendant of the starter, so it is killed first; killing
            // only the starter would leave it running.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly().waitFor();
        }
        return Files.readString(output, StandardCharsets.UTF_8);
    }

    /**
     * Entry names are written as given with no checks, which is what allows the escaping entry in
     * the unZip test.
     */
    private static void writeZip(Path zip, Map<String, byte[]> entries) throws IOException
    {
        try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(zip)))
        {
            for (Map.Entry<String, byte[]> entry : entries.entrySet())
            {
                zipOut.putNextEntry(new ZipEntry(entry.getKey()));
                zipOut.write(entry.getValue());
                zipOut.closeEntry();
            }
        }
    }
}
