/*
 * Lists the kinds of operations an operation log entry can record, from file actions such as copy,
 * move and rename to git commands and recipes. Each constant is tied to its own translation key,
 * and no two constants share a key.
 */
package com.vd.tyrix.app.operations;

import com.vd.tyrix.i18n.I18n;

public enum OperationLogAction {
    CONNECT("log.action.connect"),
    DISCONNECT("log.action.disconnect"),
    COPY("log.action.copy"),
    MOVE("log.action.move"),
    DELETE("log.action.delete"),
    RESTORE("log.action.restore"),
    SYNC("log.action.sync"),
    CREATE_FILE("log.action.create_file"),
    CREATE_FOLDER("log.action.create_folder"),
    RENAME("log.action.rename"),
    TEXT_CONVERSION("log.action.text_conversion"),
    ATTRIBUTES("log.action.attributes"),
    TIMESTAMP("log.action.timestamp"),
    OPEN("log.action.open"),
    OPEN_TERMINAL("log.action.open_terminal"),
    PREVIEW("log.action.preview"),
    GIT_CLONE("log.action.git_clone"),
    GIT_INIT("log.action.git_init"),
    GIT_FETCH("log.action.git_fetch"),
    GIT_COMMIT("log.action.git_commit"),
    GIT_AMEND("log.action.git_amend"),
    GIT_UNDO_LAST_COMMIT("log.action.git_undo_last_commit"),
    GIT_RESET("log.action.git_reset"),
    GIT_PULL("log.action.git_pull"),
    GIT_MERGE("log.action.git_merge"),
    GIT_REBASE("log.action.git_rebase"),
    GIT_REVERT("log.action.git_revert"),
    GIT_CHERRY_PICK("log.action.git_cherry_pick"),
    GIT_CONTINUE("log.action.git_continue"),
    GIT_ABORT("log.action.git_abort"),
    GIT_PUSH("log.action.git_push"),
    RECIPE("log.action.recipe");

    /**
     * Translation key for this action. It is kept as the key, not as translated text.
     */
    private final String i18nKey;

    OperationLogAction(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    /**
     * The key is resolved through I18n on every call rather than cached when the enum loads, so
     * each label reflects the translation I18n returns at that moment.
     */
    public String label() {
        return I18n.tr(i18nKey);
    }
}
