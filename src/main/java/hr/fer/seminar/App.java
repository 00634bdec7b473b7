/*
 * Builds a window with a 20 by 20 tile grid and a column of controls that drive an A* search
 * running on its own thread. One ButtonActionListener handles every button by its action command
 * and holds the current Pathfinder in the shared aStar field. Any action that restarts the search
 * or moves an endpoint first stops the old thread and clears its path marks. The slider's delay is
 * stored by SliderLabel and reaches a Pathfinder only when one is created or when skipping is
 * switched on. Closing the window stops the running search.
 */
package hr.fer.seminar;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class App extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a field, unlike the other buttons, because the listener rewrites its text each time
	 * diagonal movement is toggled.
	 */
	private JButton toggleDirectionsButton = new JButton("4-way pathfinding");
	private SliderLabel delayLabel = new SliderLabel();
	private TileMap tileMap = null;
	/**
	 * Current search thread; null before the first begin and after reset, so every listener branch
	 * checks for null before using it.
	 */
	private Pathfinder aStar = null;

	public App() {
		super();

		setResizable(false);
		// Disposing the frame fires windowClosed, and that handler is what tells the search thread
		// to stop.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle("A* pathfinding V1.0");

		this.initGui();
	}

	private void initGui() {
		final JButton resetButton = new JButton("Reset");
		final JButton startButton = new JButton("Pick start");
		final JButton goalButton = new JButton("Pick goal");
		final JButton startAlgorithmButton = new JButton("Begin pathfinding");
		final JButton nextStepButton = new JButton("Next step");
		final JButton toggleSkipButton = new JButton("Skip steps");
		final ActionListener bal = new ButtonActionListener();

		resetButton.setActionCommand("reset");
		resetButton.addActionListener(bal);

		startButton.setActionCommand("pick start");
		startButton.addActionListener(bal);
		
		goalButton.setActionCommand("pick goal");
		goalButton.addActionListener(bal);

		startAlgorithmButton.setActionCommand("begin");
		startAlgorithmButton.addActionListener(bal);

		nextStepButton.setActionCommand("next");
		nextStepButton.addActionListener(bal);

		toggleSkipButton.setActionCommand("skip");
		toggleSkipButton.addActionListener(bal);

		toggleDirectionsButton.setActionCommand("directions");
		toggleDirectionsButton.addActionListener(bal);
		
		// The range is 0 to 1000 ms and starts at 0, which matches SliderLabel's initial delay, so
		// getDelay is right even before the slider is moved.
		JSlider delaySlider = new JSlider(JSlider.HORIZONTAL, 0, 1000, 0);
		delaySlider.setMajorTickSpacing(250);
		delaySlider.setMinorTickSpacing(100);
		delaySlider.setPaintTicks(true);
		delaySlider.setPaintLabels(true);
		delaySlider.addChangeListener(delayLabel);
		
		JPanel delayPanel = new JPanel();
		delayPanel.setLayout(new BorderLayout(0, 4));
		delayPanel.add(delayLabel, BorderLayout.PAGE_START);
		delayPanel.add(delaySlider, BorderLayout.CENTER);

		final JPanel panel = new JPanel();
		final JPanel buttonPanel = new JPanel();

		// 20 by 20 tiles of 32 pixels give the map a preferred size of 640 by 640, which pack
		// uses.
		tileMap = new TileMap(20, 20);
		panel.add(tileMap);

		buttonPanel.add(delayPanel);
		buttonPanel.add(toggleDirectionsButton);
		buttonPanel.add(startAlgorithmButton);
		buttonPanel.add(nextStepButton);
		buttonPanel.add(toggleSkipButton);
		buttonPanel.add(resetButton);
		buttonPanel.add(startButton);
		buttonPanel.add(goalButton);
		
		// Zero rows and one column stacks the controls vertically in the order they were added, 10
		// pixels apart.
		buttonPanel.setLayout(new GridLayout(0, 1, 0, 10));

		panel.add(buttonPanel);

		add(panel);
		
		this.addWindowListener(new WindowListener() {
			@Override public void windowOpened(WindowEvent e) {}
			@Override public void windowIconified(WindowEvent e) {}
			@Override public void windowDeiconified(WindowEvent e) {}
			@Override public void windowDeactivated(WindowEvent e) {}
			@Override public void windowClosing(WindowEvent e) {}
			// Clearing the running flag ends the search thread's loop and makes its queued tile
			// updates do nothing; otherwise the thread keeps polling after the window is gone.
			@Override public void windowClosed(WindowEvent e) {
				if (aStar != null)
					aStar.setRunning(false);
			}
			@Override public void windowActivated(WindowEvent e) {}
		});
	}

	public static void main(String[] args) {
		// The frame is built and shown on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				App app = new App();

				// pack sizes the frame from the preferred sizes of its children, and
				// setResizable(false) keeps that size.
				app.pack();
				app.setVisible(true);
			}
		});
	}
	
	private class ButtonActionListener implements ActionListener {
		/**
		 * Read only when a new Pathfinder is created, so toggling during a search affects only the
		 * next begin.
		 */
		private boolean moveDiagonally = false;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();

			// reset button
			if (cmd == "reset") {
				// resetMap clears walls, start, goal and labels; the old search is then stopped
				// and dropped, so next and skip do nothing until begin is pressed again.
				tileMap.resetMap();
				tileMap.updateUI();
				if (aStar != null)
					aStar.setRunning(false);
				aStar = null;
			}
			
			// start pick start button
			if (cmd == "pick start") {
				// Moving an endpoint makes a running search meaningless, so it is stopped and its
				// marks are cleared before picking.
				if (aStar != null) {
					aStar.setRunning(false);
					tileMap.resetPathFlags();
					tileMap.updateUI();
				}
				// The next left click on the map becomes the start; TileMap turns the mode off
				// after a successful pick.
				tileMap.setPickStart(true);
			}
			
			// start pick goal button
			if (cmd == "pick goal") {
				if (aStar != null) {
					aStar.setRunning(false);
					tileMap.resetPathFlags();
					tileMap.updateUI();
				}
				tileMap.setPickGoal(true);
			}
			
			// start path finding button
			if (cmd == "begin") {
				Tile start = tileMap.getStartTile();
				Tile goal = tileMap.getGoalTile();

				// Begin does nothing until both a start and a goal have been picked.
				if (start != null && goal != null) {
					if (aStar != null) {
						aStar.setRunning(false);
						tileMap.resetPathFlags();
						tileMap.updateUI();
					}
					// Uses the slider delay at this moment; later slider moves reach this search
					// only through the skip button.
					aStar = new Pathfinder(start, goal, tileMap, moveDiagonally, delayLabel.getDelay());
					// A new Pathfinder starts with nextStep set, so its first step runs without
					// pressing next.
					aStar.start();
				}
			}
			
			// toggle directions button
			if (cmd == "directions") {
				moveDiagonally = !moveDiagonally;

				if (moveDiagonally) {
					toggleDirectionsButton.setText("8-way pathfinding");
				} else {
					toggleDirectionsButton.setText("4-way pathfinding");
				}
			}
			
			// next step button
			if (cmd == "next" && aStar != null) {
				// Lets the thread run one findPath call on its next 100 ms poll.
				aStar.setNextStep(true);
			}

			// toggle skip button
			if (cmd == "skip" && aStar != null) {
				// While fast forwarding, findPath keeps stepping, sleeping delay ms between steps,
				// until a path is found, no path remains, or the search is stopped.
				aStar.setFastForwarding(true);
				aStar.setDelay(delayLabel.getDelay());
			}
		}
	}
	
	/**
	 * Label that both shows and stores the slider delay, so the listener reads the delay from it
	 * instead of holding the slider.
	 */
	private class SliderLabel extends JLabel implements ChangeListener {
		private static final long serialVersionUID = 1L;

		private int delay = 0;

		public SliderLabel() {
			setText(new StringBuilder(" Delay for: ").append(delay).append("ms").toString());
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			int d = ((JSlider) e.getSource()).getValue();

			// Text is rewritten only on a real change, because dragging the slider fires many
			// change events.
			if (d != delay) {
				delay = d;
				setText(new StringBuilder(" Delay for: ").append(delay).append("ms").toString());
			}
		}
		
		public int getDelay() {
			return delay;
		}
	}
}
