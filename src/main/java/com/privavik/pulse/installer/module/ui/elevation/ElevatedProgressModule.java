/*
 * Lets a progress module run its processors in a second, elevated process while the progress shows
 * here, with two temporary files passed between the processes. In the parent, ElevatedProgressPage
 * saves the context registry to a state file and starts the child through PowerShell. It then
 * polls the report every 200 ms and replays each line on its own bar and labels. In the child, run
 * recognises its step, and runElevated drives the processors with Report as the sink. It ends with
 * a result line that the parent turns back into a SequenceResult.
 */
package com.privavik.pulse.installer.module.ui.elevation;

import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.SequenceResult.SequenceResultType;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressModule;
import com.privavik.pulse.installer.module.ui.progress.AbstractProgressPage;
import com.privavik.pulse.installer.processor.IProgressVisualization;
import com.privavik.pulse.installer.runtime.ContextRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A progress module whose work can run in a second, elevated (UAC) copy of the installer. The
 * parent starts that copy with the system properties below, naming this step, a report file and
 * the file holding its contexts' values; the copy's start restores them and runs only this step,
 * whose processors write progress and the result as lines of the report, which the parent's page
 * follows.
 */
public abstract class ElevatedProgressModule extends AbstractProgressModule {

	public static final String STEP_PROPERTY = "installer.elevated.step";
	public static final String REPORT_PROPERTY = "installer.elevated.report";
	public static final String STATE_PROPERTY = "installer.elevated.state";

	protected ElevatedProgressModule(TextKey title, TextKey subtitle, TextKey description) {
		super(title, subtitle, description);
	}

	@Override
	public SequenceResult run(RunDirection direction) {
		// Both checks are needed. The child carries the report property for its whole run, so only
		// the module whose id equals the step property runs in report mode. A module without an id
		// never does.
		String report = System.getProperty(REPORT_PROPERTY);
		if (report != null && getId() != null && getId().equals(System.getProperty(STEP_PROPERTY))) {
			return runElevated(new File(report));
		}
		return super.run(direction);
	}

	private SequenceResult runElevated(File file) {
		try (Report report = new Report(file)) {
			SequenceResult result = runProcessors(report, report, null);
			if (result.isFatalError()) {
				report.line("error", getContextProvider().getContext(IUnexpectedErrorContext.class).getSimpleErrorDescription());
			}
			// This is always the last line. A jump becomes JUMP plus its target and any other type
			// its name, e.g. "result NEXT" or "result JUMP x". An error line, when one is written,
			// comes just before it.
			report.line("result", result.getType() == SequenceResultType.JUMP ? "JUMP " + result.getJumpTarget() : result.getType().name());
			return result;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
	}

	/** Progress written as lines "kind text" for the parent. */
	private static final class Report extends NullProgressMonitor implements IProgressVisualization, AutoCloseable {

		private final PrintWriter out;

		Report(File file) throws IOException {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
		}

		/**
		 * Synchronized so that lines from concurrent callers never interleave. Line breaks in the
		 * text become spaces because the parent reads one event per line, and null becomes empty
		 * text. The flush after each line lets the polling parent see it at once.
		 */
		synchronized void line(String kind, String text) {
			out.println(kind + " " + (text == null ? "" : text.replace('\n', ' ').replace('\r', ' ')));
			out.flush();
		}

		@Override
		public void beginTask(String name, int totalWork) {
			line("total", String.valueOf(totalWork));
			line("task", name);
		}

		@Override
		public void internalWorked(double work) {
			line("worked", String.valueOf(work));
		}

		@Override
		public void worked(int work) {
			internalWorked(work);
		}

		@Override
		public void setTaskName(String name) {
			line("task", name);
		}

		@Override
		public void subTask(String name) {
			line("details", name);
		}

		public void showDetails(String text) {
			line("details", text);
		}

		@Override
		public void close() {
			out.close();
		}
	}

	/**
	 * Starts the elevated copy through the Windows UAC prompt and mirrors its report. The copy
	 * cannot be interrupted from here, so Cancel stays off while it runs.
	 */
	public static class ElevatedProgressPage extends AbstractProgressPage {

		private final ElevatedProgressModule module;

		public ElevatedProgressPage(ElevatedProgressModule module, TextKey title, TextKey subtitle, TextKey description) {
			super(title, subtitle, description);
			this.module = module;
		}

		@Override
		protected SequenceResult execute(AbstractProgressModule caller) {
			setCancelBlocked(true);
			String[] result = null;
			String error = "The elevated installer step did not finish";
			File state = null;
			try {
				File file = File.createTempFile("elevated", ".report");
				file.deleteOnExit();
				state = Files.createTempFile("elevated", ".state").toFile();
				((ContextRegistry) module.getContextProvider()).save(state);
				Process process = new ProcessBuilder(elevate(childCommand(file, state))).redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				long offset = 0;
				boolean running = true;
				while (running) {
					// Aliveness is sampled before reading, so once the child has ended, one more
					// pass still reads its last lines before the loop stops.
					running = process.isAlive();
					try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
						in.seek(offset);
						String line;
						while ((line = in.readLine()) != null) {
							// readLine turns each byte into one char. Encoding those chars back as
							// ISO-8859-1 and decoding as UTF-8 restores what Report wrote, e.g.
							// the two bytes of an ü become one character again.
							line = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
							String[] parts = line.split(" ", 2);
							String text = parts.length > 1 ? parts[1] : "";
							switch (parts[0]) {
							case "total":
								beginTask(null, Integer.parseInt(text));
								break;
							case "worked":
								internalWorked(Double.parseDouble(text));
								break;
							case "task":
								setTaskName(text);
								break;
							case "details":
								showDetails(text);
								break;
							case "error":
								error = text.isEmpty() ? error : text;
								break;
							case "result":
								result = text.split(" ", 2);
								break;
							default:
							}
						}
						offset = in.getFilePointer();
					}
					if (running) {
						Thread.sleep(200);
					}
				}
			} catch (IOException e) {
				error = e.getMessage();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				setCancelBlocked(false);
				if (state != null) {
					state.delete();
				}
			}
			// Both no result line and a child that jumped to the fatal-error step itself lead to
			// this process's fatal-error step, with the text gathered above. That text is set in
			// this process's context because the child's context is separate.
			if (result == null || result[0].equals("JUMP") && ISequenceIdentifier.FATAL_ERROR.equals(result[1])) {
				module.getContextProvider().getContext(IUnexpectedErrorContext.class).setSimpleErrorDescription(error);
				return module.createJumpResult(ISequenceIdentifier.FATAL_ERROR);
			}
			switch (result[0]) {
			case "NEXT":
				return SequenceResult.createNext();
			case "BACK":
				return SequenceResult.createBack();
			default:
				return module.createJumpResult(result[1]);
			}
		}

		/** This installer's own command line, marked for the elevated step. */
		private List<String> childCommand(File report, File state) {
			List<String> command = new ArrayList<String>();
			command.add(ProcessHandle.current().info().command()
					.orElse(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
			command.add("-D" + STEP_PROPERTY + "=" + module.getId());
			command.add("-D" + REPORT_PROPERTY + "=" + report.getAbsolutePath());
			command.add("-D" + STATE_PROPERTY + "=" + state.getAbsolutePath());
			// sun.java.command holds the main class or jar followed by the arguments. A jar gets
			// -jar before it, while a class gets the current class path through -cp, e.g.
			// "setup.jar -x" yields "-jar setup.jar -x".
			List<String> launch = new ArrayList<String>(Arrays.asList(System.getProperty("sun.java.command", "").split(" ")));
			if (launch.get(0).endsWith(".jar")) {
				command.add("-jar");
			} else {
				command.add("-cp");
				command.add(System.getProperty("java.class.path"));
			}
			command.addAll(launch);
			return command;
		}

		/**
		 * Start-Process with -Verb RunAs asks for elevation. -Wait keeps PowerShell, and so
		 * process.isAlive in execute, alive until the elevated child ends.
		 */
		private static List<String> elevate(List<String> command) {
			StringBuilder args = new StringBuilder();
			for (String arg : command.subList(1, command.size())) {
				// Each argument is wrapped in double quotes inside a single-quoted string, with
				// single quotes doubled, and the arguments are joined by commas into the
				// ArgumentList array.
				args.append(args.length() == 0 ? "" : ",").append("'\"").append(arg.replace("'", "''")).append("\"'");
			}
			return Arrays.asList("powershell", "-NoProfile", "-NonInteractive", "-Command",
					"Start-Process -FilePath '" + command.get(0).replace("'", "''") + "' -ArgumentList " + args
							+ " -Verb RunAs -Wait -WindowStyle Hidden");
		}
	}
}
