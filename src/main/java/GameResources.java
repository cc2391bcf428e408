/**
 * Contains various game resources that do not change once the game starts.
 */
public interface GameResources {
    /**
     * Seven items, the same count as the rows of barSizes. Adding an item without a matching
     * row leaves the two tables different lengths.
     */
    public static final String[] menuItems = new String[] {
        "Continue...",
        "New game",
        "Gallery: Halloween",
        "Options",
        "Help",
        "Online",
        "Info"
    };

    /**
     * Two labels in a fixed order: index 0 is "On" and index 1 is "Off".
     */
    public static final String[] choiceLabels = new String[] {
        "On",
        "Off"
    };

    /**
     * Four titles that pair by index with the four entries of helpTexts below, so both arrays need
     * the same length and order.
     */
    public static final String[] tabTitles = new String[] {
        "Description",
        "Rules",
        "Gallery",
        "Controls"
    };

    /**
     * Each text is shown under the title at the same index in tabTitles. A blank line ("\n\n")
     * separates paragraphs, and a single "\n" separates the lines of the key list in the last
     * entry.
     */
    public static final String[] helpTexts = new String[] {
        "The objective of X-Find is to find the differences between the original picture on top and the manipulated version below. Each game in the X-Find series includes five saucy photos from one particular model, and you can always download and install X-Find with new girls.\n\nWe hope that you enjoy X-Find! Many hot models are waiting for you!\n\ngamestudio.example",
        "Each of the five levels of X-Find needs to be completed within a certain time. After you successfully pass each level, the image of the sexy girl will be opened.\n\nYou should compare the two images in the upper and lower parts of the screen and find the differences between them. There are six differences in each pair of pictures. Subsequent levels become more difficult and you have less time to solve them.\n\nPlace the cursor over the difference in the lower image and select it using the button \"Select\". If you are right, it is marked with a red circle in the image and by a green mark in difference bar. If you're wrong, the cursor signals with a red and it reduces the amount of time to solve the level.",
        "All the sexy poses of the model are available in the gallery. When you pass a new level, you can open a new pose in the gallery. You can also move around the girl within the screen. All the poses you open are saved and you can see them anytime and show them to your friends.\n\nAll information about the current game state is saved on exit. You can always continue playing from the same place that you left in your last session.",
        "Use your joystick or the following keys to navigate through X-Find:\n\n4 - Left\n6 - Right\n2 - Up\n8 - Down\n5 or Left soft key - Select\nRight soft key - Menu\n1 - Previous image in gallery\n3 - Next image in gallery\n* - Gallery\n# - Immediate game exit\n0 - Mute"
    };

    /**
     * A table of menu item coordinates.
     */
    public static final int[][] barSizes = new int[][] {
        { 97, 75 }, { 172, 74 }, { 246, 25 }, { 271, 66 }, { 337, 31 },
        { 0, 57 }, { 57, 40 }
    };

    /**
     * Three rows of four values, all with 13 as the last value. Each row's first value plus its
     * third gives the next row's first value (0 + 65 = 65, 65 + 45 = 110), so the rectangles
     * follow each other without gaps along one axis.
     */
    public static final int[][] iconRects = new int[][] {
        {0, 75, 65, 13}, {65, 65, 45, 13}, {110, 85, 55, 13}
    };

    /**
     * Sixteen values in two halves of eight. After its first value, each half runs in equal
     * adjacent pairs (131, 131, 156, 156, …). The first half ends on its starting value 48.
     */
    public static final int[] diamondPoints = new int[] {
        48, 131, 131, 156, 156, 19, 19, 48, 26, 26, 50, 50, 64, 64, 50, 50
    };
}
