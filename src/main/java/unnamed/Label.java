package unnamed;

// The game's string type: a char array and a length; its content is
// replaced in place by AppInitializer.loadLabel/setRowText.
final class Label {
    char[] chars;
    int count;

    Label() {
        chars = new char[0];
    }

    Label(String s) {
        chars = s.toCharArray();
        count = chars.length;
    }

    int length() {
        return count;
    }

    // 0 for indices past the end.
    char charAt(int i) {
        return i >= 0 && i < count ? chars[i] : 0;
    }

    // Replaces the content with len chars of src starting at off.
    void set(char[] src, int off, int len) {
        if (chars.length < len) {
            chars = new char[len];
        }
        System.arraycopy(src, off, chars, 0, len);
        count = len;
    }

    // New Label equal to this + s; this one is unchanged.
    Label withText(String s) {
        return concat(s.toCharArray(), s.length());
    }

    // New Label equal to this + other.
    Label append(Label other) {
        return concat(other.chars, other.count);
    }

    // New Label equal to this + the decimal n.
    Label appendNumber(int n) {
        return withText(String.valueOf(n));
    }

    private Label concat(char[] tail, int len) {
        Label r = new Label();
        r.chars = new char[count + len];
        System.arraycopy(chars, 0, r.chars, 0, count);
        System.arraycopy(tail, 0, r.chars, count, len);
        r.count = count + len;
        return r;
    }

    public String toString() {
        return new String(chars, 0, count);
    }
}
