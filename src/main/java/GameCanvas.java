import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas {
	
	private GameTask game;

	public GameCanvas(GameTask game) {
		this.game = game;
	}

	public final void paint(Graphics g) {
		game.paint(g);
	}

	public final void keyPressed(int keyCode) {
		// handleKey receives 65536 for presses and 262144 for releases.
		game.handleKey(keyCode, 65536);
	}

	public final void keyReleased(int keyCode) {
		game.handleKey(keyCode, 262144);
	}

	public final void hideNotify() {
		// MicroEmulator also calls hideNotify when the shown canvas is set current again.
		if (!isShown()) {
			game.checkBattleEnd();
		}
	}

}
