// StartApp: the README start command,  mvn -q test -Dtest=StartApp -Dsteps='tap:中文;tap:跳过，直接浏览'
// Starts the replacement server, launches MainActivity as a phone would (see Phone), prints the screen, then follows
// the steps (separated by ';'), printing the screen, any intent sent to another app and what the app spoke after each. Steps:
// tap:<text>  type:<label or hint>=<text>  select:<label>=<item>  back  scroll  wait  expect:<text>  location:<lat>,<lng>
// map:<lat>,<lng>[=<place>] (pans the map there and taps it, or the labelled place of that name)
// document:<path>[,<path>] (answers the document picker; empty: cancels)  advance:<hours> (the server's clock)
// code:<email> (prints the last e-mailed code; $code in later steps stands for it)  outbox (prints the mail sent)
// place:<lat>,<lng>=<name> (a Vietnamese address that the phone's geocoder knows from then on, see PhoneGeocoder)
package com.veldario.buspassenger;

import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGeocoder.class)
public class StartApp {
  @Test public void run() throws Exception {
    ReplacementServer server = ReplacementServer.start();
    long mailed = Files.exists(server.outbox) ? Files.size(server.outbox) : 0;
    Phone phone = new Phone(); phone.verbose = true; phone.launch();
    String code = "";
    for (String step : System.getProperty("steps", "").split(";")) {
      String name = step.split(":", 2)[0].trim(), arg = step.contains(":") ? step.split(":", 2)[1].replace("$code", code) : "";
      String[] pair = arg.split("=", 2); String value = pair.length > 1 ? pair[1] : "";
      switch (name) {
        case "": break;
        case "tap": phone.tap(arg); break;
        case "type": phone.type(pair[0], value); break;
        case "select": phone.select(pair[0], value); break;
        case "back": phone.back(); break;
        case "scroll": phone.scroll(); break;
        case "wait": System.out.print("\n> wait\n" + phone.idle().screen()); break;
        case "expect": phone.expect(arg); System.out.println("\n> expect " + arg + ": shown"); break;
        case "document": phone.document(arg.isEmpty() ? new String[0] : arg.split(",")); break;
        case "location": phone.location(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); break;
        case "map": phone.map(Double.parseDouble(pair[0].split(",")[0]), Double.parseDouble(pair[0].split(",")[1]), pair.length > 1 ? value : null); break;
        case "place":
          PhoneGeocoder.add("vi", value, value, null, Double.parseDouble(pair[0].split(",")[0]), Double.parseDouble(pair[0].split(",")[1]));
          System.out.println("\n> place " + arg + ": known to the phone's geocoder"); break;
        case "code": code = String.valueOf(server.lastCode(arg.trim())); System.out.println("\n> code " + arg + ": " + code); break;
        case "outbox":
          byte[] all = Files.exists(server.outbox) ? Files.readAllBytes(server.outbox) : new byte[0];
          System.out.print("\n> outbox\n" + new String(all, (int) Math.min(mailed, all.length), (int) Math.max(0, all.length - mailed), "UTF-8"));
          break;
        case "advance":
          server.advance(Duration.ofMinutes(Math.round(Double.parseDouble(arg.trim()) * 60)));
          System.out.print("\n> advance " + arg + " h (server clock)\n" + phone.idle().screen()); break;
        default: throw new IllegalArgumentException("Unknown step \"" + step + "\"");
      }
    }
  }
}
