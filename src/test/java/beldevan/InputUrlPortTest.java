/*
 * Checks that InputUrlPort prefills its fields and reports OK apart from closing. Each dialog is
 * built on a pool thread, found among the showing windows, and answered on the event thread.
 */
package beldevan;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// The dialog is modal: it is opened from another thread and answered through its own components.
@Timeout(30)
class InputUrlPortTest {

  @Test
  void prefillsAddressAndTellsOkFromClose() throws Exception {
    // The constructor blocks while the modal dialog is open, so the future completes only after it
    // closes.
    CompletableFuture<InputUrlPort> ok = CompletableFuture.supplyAsync(() -> new InputUrlPort("192.168.3.21"));
    InputUrlPort dialog = awaitDialog();
    assertEquals("192.168.3.", dialog.getUrl());
    assertEquals("8080", dialog.getPort());
    SwingUtilities.invokeAndWait(() -> {
      dialog.txtUrl.setText("192.168.3.7");
      dialog.txtPort.setText("9191");
      dialog.btnOK.doClick();
    });
    assertTrue(ok.get(10, SECONDS).isOKPressed());
    assertEquals("192.168.3.7", dialog.getUrl());
    assertEquals("9191", dialog.getPort());

    CompletableFuture<InputUrlPort> closed = CompletableFuture.supplyAsync(() -> new InputUrlPort("10.1.2.3"));
    InputUrlPort other = awaitDialog();
    // Simulates the title-bar close instead of a button.
    SwingUtilities.invokeAndWait(() -> other.dispatchEvent(new WindowEvent(other, WindowEvent.WINDOW_CLOSING)));
    assertFalse(closed.get(10, SECONDS).isOKPressed());
  }

  static InputUrlPort awaitDialog() throws InterruptedException {
    while (true) {
      for (Window w : Window.getWindows())
        if (w instanceof InputUrlPort && w.isShowing())
          return (InputUrlPort) w;
      Thread.sleep(100);
    }
  }
}
