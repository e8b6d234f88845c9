/*
 * Host part (Robolectric): the program's start. Launches MainMenu with the USB host feature on,
 * the reader stand-in behind the USB connection and the card-server stand-in on loopback, then
 * reads page actions from standard input, one a line, each once the app has settled after the last.
 * While it waits, it keeps the app running and prints each javascript: URL the app loads and each
 * activity it starts, as they come. The update-server stand-in answers on loopback from the system
 * properties sube.offer.app, sube.offer.firmware (versions, 0 = none newer) and sube.offer.image.
 *
 *   <interface name> <method> [argument]   as the page's script calls it, e.g. "ad goAcercaDe"
 *   @attach | @attach-nopermission | @grant | @detach   plug the reader in or out, answer permission
 *   @card <uid hex> <cents> | @nocard                  place a card on the reader or take it off
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.sellanix.conexionmovilsube.MainMenu;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.cardserver.CardServerStandIn;
import stubs.reader.ReaderStandIn;
import stubs.reader.ShadowReaderConnection;
import stubs.update.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ShadowReaderConnection.class})
public class AppLauncher {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Path accounts = Path.of(System.getProperty("sube.accounts", "stubs/data/accounts.txt"));
        String image = System.getProperty("sube.offer.image");
        try (CardServerStandIn server = CardServerStandIn.start(accounts, 0);
                UpdateServerStandIn update = new UpdateServerStandIn(0,
                        Integer.decode(System.getProperty("sube.offer.app", "0")),
                        Integer.decode(System.getProperty("sube.offer.firmware", "0")),
                        image == null ? null : Files.readAllBytes(Path.of(image)))) {
            System.setProperty("sube.servers", "127.0.0.1:" + server.port());
            System.setProperty("sube.update.host", "127.0.0.1");
            System.setProperty("sube.update.port", String.valueOf(update.port()));
            System.setProperty("sube.internet.host", "127.0.0.1");
            ReaderStandIn.reset();
            AppHost host = new AppHost(true);
            BlockingQueue<Optional<String>> lines = readLines();
            settle(host);
            for (Optional<String> line; (line = next(host, lines)).isPresent(); ) {
                String[] words = line.get().trim().split("\\s+", 3);
                if (words[0].isEmpty()) {
                    continue;
                }
                try {
                    act(host, words);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                settle(host);
            }
            settle(host);
            host.controller.pause().stop().destroy();
        }
    }

    /** Reads standard input on its own thread; an empty value marks its end. */
    private static BlockingQueue<Optional<String>> readLines() {
        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(Optional.of(line));
                }
            } catch (IOException e) {
                System.out.println("! " + e);
            }
            lines.add(Optional.empty());
        }, "standard input");
        input.setDaemon(true);
        input.start();
        return lines;
    }

    /** Keeps the app running until the next line of input is waiting. */
    private static Optional<String> next(AppHost host, BlockingQueue<Optional<String>> lines)
            throws InterruptedException {
        Optional<String> line;
        while ((line = lines.poll(20, TimeUnit.MILLISECONDS)) == null) {
            print(host.idle());
        }
        return line;
    }

    private static void act(AppHost host, String[] words) throws Exception {
        switch (words[0]) {
            case "@attach" -> ReaderStandIn.attach(RuntimeEnvironment.getApplication(), true);
            case "@attach-nopermission" -> ReaderStandIn.attach(RuntimeEnvironment.getApplication(), false);
            case "@grant" -> ReaderStandIn.grantPermission(RuntimeEnvironment.getApplication());
            case "@detach" -> ReaderStandIn.detach(RuntimeEnvironment.getApplication());
            case "@card" -> ReaderStandIn.get().placeCard(words[1], Integer.parseInt(words[2]));
            case "@nocard" -> ReaderStandIn.get().removeCard();
            default -> host.call(words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : null);
        }
    }

    /** Runs the app until nothing new is loaded for a while and no transaction is running. */
    private static void settle(AppHost host) throws Exception {
        Field running = MainMenu.class.getDeclaredField("transaction");
        running.setAccessible(true);
        host.settle(1000, AppLauncher::print);
        while (running.get(host.menu) != null) {
            host.settle(1000, AppLauncher::print);
        }
    }

    /** Prints each javascript: URL of {@code urls} and each activity the app has started since. */
    private static void print(List<String> urls) {
        urls.stream().filter(u -> u.startsWith("javascript:")).forEach(System.out::println);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity: " + started.getAction() + " " + started.getDataString());
        }
        System.out.flush();
    }
}
