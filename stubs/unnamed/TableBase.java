package unnamed;

// Stand-in for the "More games" cross-promotion ad service, which is not part
// of this project. It reports itself unavailable: isReady/isActive are false,
// pollKey returns 0 and everything else does nothing.
abstract class TableBase {
    TableBase(int width, int height) {
    }

    public abstract GameImage selectByKey(String key);

    void setRows(byte[] productData) {
    }

    void setFonts(Object[] fonts) {
    }

    boolean isReady() {
        return false;
    }

    void clear() {
    }

    boolean isActive() {
        return false;
    }

    int pollKey(int keyMask) {
        return 0;
    }

    void handleInput() {
    }

    void render(GraphicsWrapper g) {
    }
}
