/*
 * Polls a file about once a second and calls onExternalChange on this daemon thread whenever its
 * modification time or length differs from the last recorded values. Alongside, it keeps a
 * presence marker: a file named by a random UUID in a hidden sibling directory, rewritten with
 * user@host at most every five seconds. It counts markers touched within twenty seconds, deletes
 * older ones and reports the count when it changes. acknowledgeCurrentState sets the baseline in
 * the constructor and can be called again to absorb a known write, and shutdown or the end of run
 * removes the marker.
 */
package solnotra.etraxion;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.IntConsumer;

/**
 * Monitors a shared database and records which collaborating computers are running eTraxion.
 */
public class FileWatcherThread extends Thread
{    
    private static final long PRESENCE_INTERVAL_MS = 5000L;
    /**
     * Four refresh intervals: a marker not rewritten for more than 20 s counts as gone and is
     * deleted by whichever instance sees it.
     */
    private static final long PRESENCE_TIMEOUT_MS = 20000L;

    private final File targetFile;
    private final Runnable onExternalChange;
    private final IntConsumer onCollaboratorCountChanged;
    private final File sessionDirectory;
    private final File sessionFile;
    private volatile boolean running = true;
    private volatile long knownModified;
    /**
     * Volatile because acknowledgeCurrentState may run on another thread while run compares
     * against these values.
     */
    private volatile long knownSize;

    private long lastPresenceUpdate;
    private int knownCollaboratorCount;

    public FileWatcherThread(String targetFile, Runnable onExternalChange,
                             IntConsumer onCollaboratorCountChanged)
    {
        super();
        this.targetFile = new File(targetFile);
        this.onExternalChange = onExternalChange;
        this.onCollaboratorCountChanged = onCollaboratorCountChanged;
        // For "data.db" the directory is ".data.db.etraxion-sessions" beside it; a null parent
        // makes the File resolve against the working directory.
        this.sessionDirectory = new File(this.targetFile.getParentFile(),
            "." + this.targetFile.getName() + ".etraxion-sessions");
        this.sessionFile = new File(this.sessionDirectory, UUID.randomUUID() + ".session");
        acknowledgeCurrentState();
        this.setName("eTraxion shared database watcher");
        this.setDaemon(true);
    }

    /** Record the current on-disk database state as already seen, so it is not reported as a change. */
    public final void acknowledgeCurrentState()
    {
        // A missing file reads as 0 for both values, so deleting or creating the file also counts
        // as a change.
        knownModified = targetFile.lastModified();
        knownSize = targetFile.length();
    }

    /** Stop monitoring and remove this computer's presence marker. */
    public void shutdown()
    {
        running = false;
        sessionFile.delete();
        // Removes the directory only when no other markers remain, since deleting a non-empty
        // directory fails.
        sessionDirectory.delete();
        // Wakes run from its sleep so the loop sees the cleared flag without waiting out the
        // second.
        interrupt();
    }

    private void updatePresence()
    {
        long now = System.currentTimeMillis();
        // lastPresenceUpdate starts at 0, so the first call proceeds; after an update at 10000 ms,
        // calls return early until 15000 ms.
        if (now - lastPresenceUpdate < PRESENCE_INTERVAL_MS)
        {
            return;
        }
        lastPresenceUpdate = now;
        if (!sessionDirectory.exists() && !sessionDirectory.mkdirs())
        {
            return;
        }

        String host = "unknown computer";
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception ignored)
        {
        }

        String label = System.getProperty("user.name", "user") + "@" + host;
        // Rewriting the marker refreshes its modification time, which other instances compare with
        // the timeout; if the write fails, nothing is counted this round.
        try (FileOutputStream output = new FileOutputStream(sessionFile))
        {
            output.write(label.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception ignored)
        {
            return;
        }

        int active = 0;
        File[] sessions = sessionDirectory.listFiles((directory, name) ->
            name.endsWith(".session"));
        if (sessions != null)
        {
            for (File session : sessions)
            {
                if (now - session.lastModified() <= PRESENCE_TIMEOUT_MS)
                {
                    active++;
                }
                else
                {
                    session.delete();
                }
            }
        }

        // The count normally includes this instance's own fresh marker, so the first report is
        // usually at least 1.
        if (active != knownCollaboratorCount)
        {
            knownCollaboratorCount = active;
            if (onCollaboratorCountChanged != null)
            {
                onCollaboratorCountChanged.accept(active);
            }
        }
    }

    public void run()
    {
        while (running)
        {
            try
            {
                updatePresence();
                Thread.sleep(1000);
                long modified = targetFile.lastModified();
                long size = targetFile.length();
                if (modified == knownModified && size == knownSize)
                {
                    continue;
                }

                knownModified = modified;
                knownSize = size;
                if(onExternalChange != null)
                {
                    onExternalChange.run();
                }
            }
            catch (InterruptedException ignored)
            {
            }
            catch (Exception e)
            {
                // Any other failure is printed and monitoring continues.
                System.err.println("Could not monitor shared database: " + e.getMessage());
            }
        }
        // Cleanup also runs here, after the loop ends because running was cleared.
        sessionFile.delete();
        sessionDirectory.delete();
    }
}
