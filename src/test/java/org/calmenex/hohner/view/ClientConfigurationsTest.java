package org.calmenex.hohner.view;

import static org.calmenex.hohner.FxTestSupport.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import javafx.scene.control.*;

import org.calmenex.hohner.FxTestSupport;
import org.calmenex.hohner.MainApp;
import org.junit.Test;

public class ClientConfigurationsTest {

	static void sh(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		System.out.println("$ " + String.join(" ", cmd) + " -> " + out);
	}

	static final String CHOOSE = "for i in $(seq 200); do for w in $(xdotool search --onlyvisible --classname java); do"
			+ " if xprop -id $w WM_WINDOW_ROLE | grep -q GtkFileChooserDialog; then"
			+ " xdotool windowfocus --sync $w && sleep 0.3 && xdotool type --delay 5 \"$0\" && sleep 0.2 && xdotool key Return; exit $?; fi; done; sleep 0.05; done; exit 1";

	static void chooseFile(Path file) throws Exception {
		Process p = new ProcessBuilder("bash", "-c", CHOOSE, file.toAbsolutePath().toString()).inheritIO().start();
		if (p.waitFor() != 0) throw new AssertionError("no file dialog");
	}

	@Test
	public void probe() throws Exception {
		MainApp app = FxTestSupport.startApp();
		ComboBox<Label> combo = onFx(() -> (ComboBox<Label>) app.getPrimaryStage().getScene().lookup("#exportChoiceButton"));
		laterFx(() -> combo.getSelectionModel().select(0));
		Path f = Paths.get("/tmp/probe4.csv");
		Files.deleteIfExists(f);
		chooseFile(f);
		waitDialog("exported");
		System.out.println(Files.readString(f));
	}
}
