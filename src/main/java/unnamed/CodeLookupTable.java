/*
 * Maps four fixed keys to images read from packed resource entries; any other key yields null.
 */
package unnamed;

final class CodeLookupTable extends TableBase {
    CodeLookupTable(int columns, int rows) {
        super(columns, rows);
    }

    /**
     * Calls key.equals, so a null key throws NullPointerException.
     */
    public final GameImage selectByKey(String key) {
        GameImage image = null;
        if(key.equals("FNR")) {
            image = PackedResourceStream.readObject(12);
        } else if(key.equals("TET")) {
            image = PackedResourceStream.readObject(13);
        } else if(key.equals("MHA")) {
            image = PackedResourceStream.readObject(15);
        } else if(key.equals("LOG")) {
            image = PackedResourceStream.readObject(14);
        }

        return image;
    }
}
