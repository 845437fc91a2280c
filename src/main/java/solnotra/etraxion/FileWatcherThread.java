package solnotra.etraxion;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches the folder of an open report file and reports on standard output when that file is
 * changed on disk, for example by another copy of eTraxion. It runs as a daemon thread, so it never
 * keeps the program alive.
 */
public class FileWatcherThread extends Thread {

  private final Path dir;
  private final Path file;

  public FileWatcherThread(Path dir, String file) {
    this.dir = dir;
    // Stored absolute so it can be compared with event paths resolved against dir.
    this.file = Path.of(file).toAbsolutePath();
    setDaemon(true);
    setName("eTraxion file watcher");
  }

  @Override
  public void run() {
    try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
      // Creation events are not registered, so only changes and deletions are reported.
      dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
      while (true) {
        WatchKey key = watcher.take();
        for (WatchEvent<?> event : key.pollEvents()) {
          // Event contexts are names relative to dir.
          if (event.context() instanceof Path && dir.resolve((Path) event.context()).toAbsolutePath().equals(file)) {
            String change = event.kind() == StandardWatchEventKinds.ENTRY_DELETE ? "deleted" : "changed";
            System.out.println("The file " + file + " was " + change + " on disk.");
            // One message per batch: further events for the file under the same key are skipped.
            break;
          }
        }
        // reset re-arms the key; false means dir can no longer be watched, which ends the thread.
        if (!key.reset()) {
          return;
        }
      }
    } catch (IOException | InterruptedException e) {
      // The watch ends quietly: it only informs and the open file is unaffected.
    }
  }
}
