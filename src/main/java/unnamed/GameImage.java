package unnamed;

import javax.microedition.lcdui.Image;

// Wrapper around an lcdui Image, the image type used everywhere in the game.
final class GameImage {
    Image image;

    GameImage(Image image) {
        this.image = image;
    }
}
