package unnamed;

/**
 * Script notices (op 168). A notice is shown as a radio message through the
 * ListMenu message queue, like op 111, with the hint flags as sixth operand.
 */
final class Notice {

    private Notice() {
    }

    /**
     * Queues a message: text label, portrait label (-1 none), portrait kind
     * (2/4/8/16, else none), lines per page, display ticks, hint flags
     * (1 = fixed page height, 4 = keep key state).
     */
    static void show(int text, int portrait, int kind, int lines, int ticks, int hint) {
        // no messages while the level changes, as op 111
        if (WorldScene.transitionState != 0 || text < 0)
            return;
        ListMenu.enqueue(text, portrait, 0, -1, -1, -1, 0, ticks, kind, lines, hint, false);
    }
}
