package com.vd.tyrix.app.toolbar;

/**
 * One place in a toolbar layout: a command button, a separator, or glue that pushes the rest to
 * the far end. Only a COMMAND item has a command.
 */
public record ToolbarLayoutItem(Type type, ToolbarCommand command) {

    public enum Type {
        COMMAND,
        SEPARATOR,
        GLUE
    }

    public static ToolbarLayoutItem command(ToolbarCommand command) {
        return new ToolbarLayoutItem(Type.COMMAND, command);
    }

    public static ToolbarLayoutItem separator() {
        return new ToolbarLayoutItem(Type.SEPARATOR, null);
    }
}
