/*
 * Runs the game's MIDlet shell: it reads the device and profile properties, builds the LCDUI
 * screens, restores the "parameters" record, then schedules GameTask on a timer every 45 ms. Every
 * screen change goes through goTo, which parks game.state at -1 and lets a show method or a
 * GameTask call set the new state. commandAction dispatches on that state, so each screen that
 * carries commands must set its own state. Settings are read once during construction and written
 * in destroyApp, and loadSettings and saveSettings must keep the same byte layout. exit runs
 * destroyApp before any platform request, so progress is saved first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class App extends MIDlet implements CommandListener,
		GameResources {

	private Display display = Display.getDisplay(this);
	private GameTask game;

	private String platformUrl;
	/**
	 * True only when the checksum in loadPlatformUrl matched; otherwise createScreens leaves menu
	 * item 5 out of the main menu.
	 */
	private boolean urlLoaded;

	private boolean openUrlOnExit = false;

	private List mainMenu;
	private List helpList;
	private Form optionsForm;
	private Form newGameForm;
	private Form helpPage0;
	private Form helpPage2;
	private Form helpPage1;
	private Form helpPage3;
	private List levelList;

	private Gauge volumeGauge;
	private ChoiceGroup musicChoice;
	private ChoiceGroup sfxChoice;

	private Image levelIcon;
	private Image continueIcon;
	/**
	 * The level last played, copied from currentLevel whenever the main menu shows, and -1 until
	 * one exists. Level select, the new-game prompt and saveSettings fall back to it once
	 * currentLevel has been cleared.
	 */
	public int selectedLevel = -1;

	private Command selectCommand = new Command("Select", Command.OK, 1);
	private Command backCommand = new Command("Back", Command.BACK, 1);
	private Command quitCommand = new Command("Quit", Command.EXIT, 1);
	private Command yesCommand = new Command("Yes", Command.OK, 1);

	private Timer timer = new Timer();

	/**
	 * extraFlag, volume, musicOn and sfxOn are written to the settings record; volume is shown on
	 * a gauge ranging from 0 to 10.
	 */
	public boolean extraFlag = true;
	public int volume = 5;
	public boolean musicOn = true;
	public boolean sfxOn = true;

	public boolean isNokia3650;
	public boolean isNokia6680;
	public boolean isNokia3230;
	public boolean isNokia3250;
	public boolean isNokia3660;
	public boolean isNokia6600;
	public boolean isNokia6670;
	public boolean isNokia7610;
	public boolean isNokia7650;
	public boolean isNokia6630v2;
	public boolean isNokia6630;
	public boolean isNokiaN70;
	public boolean isNokiaNGage;
	/**
	 * True when none of the listed flags matched, which includes a null platform property;
	 * createScreens then leaves menu item 3 out.
	 */
	public boolean isOtherDevice;
	/**
	 * Decides whether the SFx choice group is appended to the options form.
	 */
	public boolean hasSfxChoice = false;

	public App() {
		try {

			game = new GameTask(display, this);

			// detect specific device
			String platform = System.getProperty("microedition.platform");
			// Some flags cover more than one prefix. isNokia6630 excludes platforms that match the
			// isNokia6630v2 prefix, so at most one of those two flags is set.
			if (platform != null) {
				isNokia3650 = platform.startsWith("Nokia3650");
				isNokia3660 = platform.startsWith("Nokia3660");
				isNokia6600 = platform.startsWith("Nokia6600");
				isNokia6600 |= platform.startsWith("Nokia6620");
				isNokia6670 = platform.startsWith("Nokia6670");
				isNokia3230 = platform.startsWith("Nokia3230");
				isNokia3250 = platform.startsWith("Nokia3250");
				isNokia6680 = platform.startsWith("Nokia6680");
				isNokia6680 |= platform.startsWith("Nokia6681");
				isNokia6680 |= platform.startsWith("Nokia6682");
				isNokia7610 = platform.startsWith("Nokia7610");
				isNokia7650 = platform.startsWith("Nokia7650");
				isNokiaNGage = platform.startsWith("NokiaN-Gage");
				isNokiaN70 = platform.startsWith("NokiaN70");
				isNokia6630v2 = platform.startsWith("Nokia6630/2.");
				isNokia6630 = !isNokia6630v2
						&& platform.startsWith("Nokia6630");
			}
			isOtherDevice = !(isNokia3650 || isNokia3660 || isNokia6600
					|| isNokia7610 || isNokia7650 || isNokiaNGage || isNokia6630
					|| isNokia6630v2 || isNokia3230 || isNokia6680
					|| isNokia6670 || isNokiaN70 || isNokia3250);
			hasSfxChoice = isNokia3650 || isNokia3660 || isNokia7650
					|| isNokiaNGage || isNokia6630 || isNokia6630v2
					|| isNokiaN70 || isNokia3250;
			// check sound support
			try {
				// Sound needs both the media API class and one of the listed device flags; without
				// the class, useSoundPlayer keeps its default.
				Class.forName("javax.microedition.media.Player");
				game.useSoundPlayer = isNokia3650 || isNokia6600
						|| isNokia6670 || isNokia7610 || isNokiaNGage
						|| isNokia6630v2 || isNokia3230 || isNokia6680
						|| isNokiaN70 || isNokia3250;
			} catch (ClassNotFoundException e) { /* no sound support */
			}

			// check MIDP 2.0 APIs
			String profiles = System.getProperty("microedition.profiles");
			// The URL resource is read only on MIDP 2.0 profiles, which provide platformRequest,
			// and never for two of the device flags. Without it urlLoaded stays false and the menu
			// item is left out.
			if ((profiles != null) && profiles.indexOf("MIDP-2.0") >= 0) {
				if (!(isNokia6600 || isNokia3650)) {
					loadPlatformUrl();
				}
			}

			// Order matters here. The URL must be known before createScreens filters the menu.
			// addCommands follows loadSettings because it removes the first menu entry when no
			// saved level was restored. goTo(16) and goTo(0) load resources and start the splash,
			// and neither releases resources.
			createScreens();
			goTo(16);
			loadSettings();
			addCommands();
			goTo(0);

			// start the game loop
			timer.schedule(game, 0, 45);
		} catch (Exception ex) {
		}
	}

	public final void startApp() throws MIDletStateChangeException {
	}

	public final void pauseApp() {
	}

	/**
	 * Stops sound and the timer, then saves; a level in state 8 or still in its transition is
	 * passed through nextLevel first, as goTo does when leaving state 8.
	 */
	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		try {
			if (game.useSoundPlayer) {
				SoundPlayer.closeAll();
			}

			// Cancelling stops further scheduled game-loop runs, so later ticks do not change the
			// fields written below.
			timer.cancel();

			if (game.state == 8
					|| game.resultDelay > 0) {
				game.nextLevel();
			}
			// save options & close resources
			saveSettings();
			game.stopSound();
		} catch (Exception ex) {
		}
	}

	public final void commandAction(Command c, Displayable d) {
		try {
			switch (game.state) {

			// main menu
			case 2: {
				// Entries are matched by text, not by position, because items 0, 3 and 5 may be
				// absent and the list positions shift. For example, with item 0 deleted, position
				// 0 holds menuItems[1].
				if (c.getLabel() == "Quit") {
					exit();
				} else {
					String k = mainMenu
							.getString(mainMenu.getSelectedIndex());
					if (k.compareTo(menuItems[0]) == 0) {
						// choose level
						goTo(14);

					} else if (k.compareTo(menuItems[1]) == 0) {
						// new game
						goTo(13);

					} else if (k.compareTo(menuItems[2]) == 0) {
						// Clears currentLevel before the transition screen; the level last shown
						// on the main menu stays in selectedLevel.
						game.currentLevel = -1;
						goTo(5);

					} else if (k.compareTo(menuItems[3]) == 0) {
						// options
						goTo(10);

					} else if (k.compareTo(menuItems[4]) == 0) {
						// help
						goTo(3);

					} else if (k.compareTo(menuItems[5]) == 0) {
						// open the URL on exit
						openUrlOnExit = true;
						exit();

					} else if (k.compareTo(menuItems[6]) == 0) {
						goTo(9);
					}
				}
			}
				break;

			// help screen
			case 3:
				// Any command other than Back is Select, which opens the page whose index matches
				// the list position.
				if (c.getLabel() == "Back") {
					goTo(2);
				} else {
					switch (helpList.getSelectedIndex()) {
					case 0:
						showHelpPage0();
						break;
					case 1:
						showHelpPage1();
						break;
					case 2:
						showHelpPage2();
						break;
					case 3:
						showHelpPage3();
						break;
					default:
						break;
					}
				}
				break;

			// options screen
			case 10:
				// Control values are copied back only on Back. A control that is not on the form
				// still holds what showOptions set from the fields, so its flag comes back
				// unchanged.
				if (c.getLabel() == "Back") {
					volume = volumeGauge.getValue();
					musicOn = musicChoice.getSelectedIndex() == 0;
					sfxOn = sfxChoice.getSelectedIndex() == 0;

					goTo(2);
				}
				break;

			// new game page
			case 13:
				if (c.getLabel() == "Back") {
					goTo(2);
				} else {
					// Confirming wipes progress and goes to screen 4, which loads the level and
					// starts a fresh battle.
					game.stopSound();
					game.resetProgress();
					goTo(4);
				}
				break;

			// level select screen
			case 14:
				if (c.getLabel() == "Back") {
					goTo(2);
				} else {
					game.stopSound();
					// Picking the remembered level resumes it without resetBattle, and any other
					// index starts that level fresh. Example: with selectedLevel 2, index 2 keeps
					// the battle, while index 1 sets currentLevel 1 and resets it.
					if (levelList.getSelectedIndex() == selectedLevel) {
						game.currentLevel = selectedLevel;
						goTo(5);
					} else {
						game.currentLevel = levelList.getSelectedIndex();
						game.resetBattle();
						goTo(5);
					}
				}
				break;

			// help page: back to the help list
			case 15:
				goTo(3);
				break;
			}
		} catch (Exception ex) {
			// Any failure while handling a command ends the MIDlet through exit, which still tries
			// to save first.
			exit();
		}
	}

	public final void exit() {
		try {
			destroyApp(true);
			// platformRequest runs only after destroyApp has written the settings. notifyDestroyed
			// sits in finally, so it runs even if saving or the request throws.
			if (openUrlOnExit) {
				platformRequest(platformUrl);
			}
		} catch (Exception ex) {
		} finally {
			notifyDestroyed();
		}
	}

	public final void goTo(int screen) throws Exception {
		int last = game.state;
		// State -1 marks the switch; the show methods below set the real state themselves.
		game.state = -1;

		// Resources are kept when entering or leaving screen 11 and when going to the splash,
		// fade-in or resource-loading screens (0, 1, 16). Every other change releases them first.
		if (screen != 11
				&& last != 11
				&& screen != 0
				&& screen != 1
				&& screen != 16) {

			game.releaseResources();
		}

		// Leaving screen 8 always advances the level, matching what destroyApp does when the app
		// closes in that state.
		if (last == 8) {
			game.nextLevel();
		}

		switch (screen) {
		case 0:
			game.startSplash();
			break;

		case 1:
			game.startFadeIn();
			break;

		case 2:
			showMainMenu(last);
			break;

		case 3:
			showHelp();
			break;

		// Starts the level from scratch and puts the continue entry back on the main menu, since
		// there is now a level to resume.
		case 4:
			game.stopSound();

			game.loadLevel();
			game.resetBattle();
			game.startBattle();
			ensureContinueItem();
			break;

		case 5:
			game.showTransition(last);
			break;

		case 6:
			game.startBattle();
			ensureContinueItem();
			break;

		case 8:
			game.showLevelWon();
			break;

		case 9:
			game.showInfo();
			break;

		case 10:
			showOptions();
			break;

		case 11:
			game.openLevel();
			break;

		case 12:
			game.openBonusPicture();
			break;

		case 13:
			showNewGameConfirm();
			break;

		case 14:
			showLevelSelect();
			break;

		case 16:
			game.loadResources();
			break;
		}

		// clear keys
		game.cancelInput();
	}

	// ///////////
	// utilities
	// ///////////

	private void createScreens() {
		try {

			// The icon stream is read strictly in order: one image per menu item, then the help
			// icon, then the level icon. An image is read even for a skipped item so that later
			// reads stay aligned.
			DataInputStream dis = new DataInputStream(getClass()
					.getResourceAsStream("/icons"));

			// main menu
			mainMenu = new List("Main menu", List.IMPLICIT);

			int i = -1;
			Image icon = null;
			while (++i < menuItems.length) {
				icon = GameTask.readImage(dis);

				if (isOtherDevice && i == 3) {
					continue;
				}
				if (i == 5 && !urlLoaded) {
					continue;
				}

				mainMenu.append(menuItems[i], icon);
			}
			// Item 0 is never skipped, so its image is kept for ensureContinueItem, which
			// re-inserts the entry after addCommands may have deleted it.
			continueIcon = mainMenu.getImage(0);

			// help form
			helpList = new List("Help", List.IMPLICIT);
			icon = GameTask.readImage(dis);

			i = -1;
			while (++i < tabTitles.length) {
				helpList.append(tabTitles[i], icon);
			}

			// options screen
			optionsForm = new Form("Options");

			// The initial value is the field's default, because settings load later; showOptions
			// resets the gauge from volume on each visit.
			volumeGauge = new Gauge("Sound vol.:", true, 10, volume);

			musicChoice = new ChoiceGroup("Music:", Choice.EXCLUSIVE,
					choiceLabels, null);
			sfxChoice = new ChoiceGroup("SFx:", Choice.EXCLUSIVE, choiceLabels,
					null);

			// sfxChoice and volumeGauge are built on every device but appended only where the
			// flags allow, and commandAction still reads both.
			optionsForm.append(musicChoice);
			if (hasSfxChoice) {
				optionsForm.append(sfxChoice);
			}

			if (!isNokia7650) {
				optionsForm.append(volumeGauge);
			}

			// help pages

			helpPage0 = new Form(tabTitles[0]);
			helpPage0.append(helpTexts[0]);

			helpPage2 = new Form(tabTitles[2]);
			helpPage2.append(helpTexts[2]);

			helpPage1 = new Form(tabTitles[1]);
			helpPage1.append(helpTexts[1]);

			helpPage3 = new Form(tabTitles[3]);
			helpPage3.append(helpTexts[3]);

			// new game confirmation page
			newGameForm = new Form(menuItems[1]);
			newGameForm
					.append("Your previous gallery images and winnings will be lost." +
							" Are you sure you want to start a new game?");

			// level select page
			levelList = new List("Choose level", List.IMPLICIT);

			levelIcon = GameTask.readImage(dis);
			dis.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs after loadSettings. A negative currentLevel means there is nothing to continue, so the
	 * first menu entry is removed.
	 */
	private void addCommands() {
		if (game.currentLevel < 0) {
			mainMenu.delete(0);
		}
		// main menu
		mainMenu.addCommand(selectCommand);
		mainMenu.addCommand(quitCommand);

		// help page
		helpList.addCommand(selectCommand);
		helpList.addCommand(backCommand);

		// options
		optionsForm.addCommand(backCommand);

		// new game
		newGameForm.addCommand(yesCommand);
		newGameForm.addCommand(backCommand);

		// level select
		levelList.addCommand(selectCommand);
		levelList.addCommand(backCommand);

		// help page 0
		helpPage0.addCommand(backCommand);

		// help page 2
		helpPage2.addCommand(backCommand);

		// help page 1
		helpPage1.addCommand(backCommand);

		// help page 3
		helpPage3.addCommand(backCommand);
	}

	private void showMainMenu(int last) {
		// Remembers the level before a menu choice may clear currentLevel, so level select, the
		// new-game prompt and saving can still use it.
		if (game.currentLevel >= 0) {
			selectedLevel = game.currentLevel;
		}
		game.clearGraphics();

		game.state = 2;
		mainMenu.setCommandListener(this);
		display.setCurrent(mainMenu);

		game.playSound(5);
	}

	private void showHelp() {
		game.state = 3;
		helpList.setCommandListener(this);
		display.setCurrent(helpList);
	}

	private void showOptions() {
		// Index 0 means on and 1 means off, the same mapping commandAction uses when reading the
		// choices back.
		musicChoice.setSelectedIndex(musicOn ? 0 : 1, true);
		sfxChoice.setSelectedIndex(sfxOn ? 0 : 1, true);
		volumeGauge.setValue(volume);

		game.state = 10;
		optionsForm.setCommandListener(this);
		display.setCurrent(optionsForm);

		game.stopSound();
	}

	/**
	 * Record 1 layout, which saveSettings must match field for field: unlockedLevel, fullyUnlocked,
	 * currentLevel, volume, musicOn, sfxOn, extraFlag; then timeLeft, cursorX, cursorY, scrollX,
	 * scrollY as ints; then each mark from the last index down.
	 */
	private void loadSettings() {
		RecordStore rs = null;
		try {
			// read parameters
			rs = RecordStore.openRecordStore("parameters", true);

			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(rs.getRecord(1)));

			game.unlockedLevel = dis.readByte();
			game.fullyUnlocked = dis.readBoolean();
			game.currentLevel = dis.readByte();
			volume = dis.readByte();
			musicOn = dis.readBoolean();
			sfxOn = dis.readBoolean();
			extraFlag = dis.readBoolean();
			// in-game variables
			game.loadLevel();
			// These reads follow loadLevel, which runs once currentLevel is known so that the
			// level's mark table exists before the loop below fills it.
			game.timeLeft = dis.readInt();
			game.cursorX = dis.readInt();
			game.cursorY = dis.readInt();
			game.scrollX = dis.readInt();
			game.scrollY = dis.readInt();

			game.marksPlaced = 0;
			// Marks are read from the last index down, with column 3 before column 2, which is the
			// order saveSettings writes them.
			for (int i = game.marks.length; --i >= 0;) {
				game.marks[i][0] = dis.readInt();
				game.marks[i][1] = dis.readInt();
				game.marks[i][3] = dis.readByte();

				int lvl = dis.readByte();
				// Column 2 only records built or empty: negative restores -1, anything else
				// restores 4 and counts toward marksPlaced.
				game.marks[i][2] = (lvl < 0 ? -1 : 4);
				game.marksPlaced += (lvl < 0 ? 0 : 1);
			}
			dis.close();
		} catch (Exception e) {
			// ignore errors while loading
			game.currentLevel = -1;
		} finally {
			// Closed also when reading fails, as on the first start, when record 1 does not exist.
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	private void saveSettings() {
		try {
			// State 16 means resources are still loading, so nothing is saved and the stored
			// record stays as it was.
			if (game.state == 16) {
				return;
			}

			if (game.currentLevel < 0) {
				// A cleared currentLevel falls back to the remembered level, so leaving through
				// the transition screen still saves a level.
				game.currentLevel = selectedLevel;
			}
			// The mark block needs game.marks; level 0 is loaded only to size it, then
			// currentLevel returns to -1.
			if (game.marks == null) {
				// load a level so that the mark table exists
				game.currentLevel = 0;
				game.loadLevel();
				game.currentLevel = -1;
			}
			RecordStore rs = RecordStore.openRecordStore("parameters", true);

			// Header: 3 bytes, 4 booleans, 5 ints = 27 bytes; each mark adds 2 ints and 2 bytes =
			// 10. For example, 8 marks give 107 bytes.
			int size = 27 + 10 * game.marks.length;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(game.unlockedLevel);
			dos.writeBoolean(game.fullyUnlocked);
			dos.writeByte(game.currentLevel);
			dos.writeByte(volume);
			dos.writeBoolean(musicOn);
			dos.writeBoolean(sfxOn);
			dos.writeBoolean(extraFlag);

			dos.writeInt(game.timeLeft);
			dos.writeInt(game.cursorX);
			dos.writeInt(game.cursorY);
			dos.writeInt(game.scrollX);
			dos.writeInt(game.scrollY);

			for (int i = game.marks.length; --i >= 0;) {
				dos.writeInt(game.marks[i][0]);
				dos.writeInt(game.marks[i][1]);
				dos.writeByte(game.marks[i][3]);
				dos.writeByte(game.marks[i][2]);
			}
			// In a new store the first added record gets id 1, the id that loadSettings reads and
			// later saves overwrite.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(baos.toByteArray(), 0, size);
			} else {
				rs.setRecord(1, baos.toByteArray(), 0, size);
			}
			baos.close();
			dos.close();
			rs.closeRecordStore();
		} catch (Exception ex) {
			// ignore save errors on exit
		}
	}

	private void showNewGameConfirm() throws Exception {
		// With neither a current nor a remembered level there is no progress to lose, so the
		// prompt is skipped and a new game starts at once.
		if (game.currentLevel < 0 && selectedLevel < 0) {
			game.resetProgress();
			goTo(4);
			return;
		}
		game.state = 13;
		newGameForm.setCommandListener(this);
		display.setCurrent(newGameForm);
	}

	private void showLevelSelect() {
		// The list is rebuilt on each visit, with all old entries deleted from the front.
		int i = levelList.size();
		while (--i >= 0) {
			levelList.delete(0);
		}
		// The number of entries is unlockedLevel plus 2, or 5 when unlockedLevel is 5. For
		// example, 0 gives Level 1 and Level 2, and 5 gives Level 1 to Level 5.
		i = game.unlockedLevel != 5 ? game.unlockedLevel + 2
				: game.unlockedLevel;
		for (int lvl = -1; ++lvl < i;) {
			levelList.append("Level " + (lvl + 1), levelIcon);
		}
		// Defaults to the first entry when no level is remembered.
		levelList
				.setSelectedIndex(selectedLevel < 0 ? 0 : selectedLevel, true);

		game.state = 14;
		levelList.setCommandListener(this);
		display.setCurrent(levelList);
	}

	private void ensureContinueItem() {
		// Inserts the entry at the top only when the first entry is not already that label, so
		// repeated battles do not add it twice.
		if (mainMenu.getString(0) != menuItems[0]) {
			mainMenu.insert(0, menuItems[0], continueIcon);
		}
	}

	private void showHelpPage0() {
		// Each help page uses state 15, so Back on any of them returns to the help list.
		game.state = 15;
		helpPage0.setCommandListener(this);
		display.setCurrent(helpPage0);
	}

	private void showHelpPage2() {
		game.state = 15;
		helpPage2.setCommandListener(this);
		display.setCurrent(helpPage2);
	}

	private void showHelpPage1() {
		game.state = 15;
		helpPage1.setCommandListener(this);
		display.setCurrent(helpPage1);
	}

	private void showHelpPage3() {
		game.state = 15;
		helpPage3.setCommandListener(this);
		display.setCurrent(helpPage3);
	}

	private void loadPlatformUrl() {
		DataInputStream dis = null;
		try {
			// read data
			dis = new DataInputStream(getClass().getResourceAsStream("/pku"));
			// The header holds a seed, then factor and modulus, each stored XORed with a value
			// derived by squaring and negating the running state.
			byte chk = 0;
			int seed = dis.readInt();
			int state = seed * -seed;
			int factor = dis.readInt() ^ state;
			state *= -state;
			int modulus = dis.readInt() ^ state;

			// decrypt
			int size = dis.readUnsignedShort();
			byte[] temp = new byte[size & 0x3ff];
			dis.readFully(temp);
			while (--size >= 0) {
				state = (state * factor) % modulus;
				chk += (temp[size] ^= state);
			}

			// load url if the checksum matches
			urlLoaded = dis.readByte() == chk;
			if (urlLoaded) {
				platformUrl = new String(temp, "UTF-8");
			}
		} catch (Exception e) {
			// loading failed
			urlLoaded = false;
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ex) {
				}
			}
		}
	}
}
