/*
 * Answers keyboard-interactive authentication challenges. Each Challenge carries the server's
 * prompts, with null text turned into empty strings, and the prompter returns the answers, or null
 * as REJECTING does.
 */
package com.vd.tyrix.ssh;

import java.util.Arrays;

public interface SshKeyboardInteractivePrompter {

    SshKeyboardInteractivePrompter REJECTING = new SshKeyboardInteractivePrompter() {
        @Override
        public String[] prompt(Challenge challenge) {
            return null;
        }
    };

    String[] prompt(Challenge challenge);

    record Challenge(String host, int port, String username, String name, String instruction, String language, Prompt[] prompts) {
        /**
         * Null strings become empty and the prompt array is copied, so later changes to the
         * caller's array don't reach the record.
         */
        public Challenge {
            host = host == null ? "" : host;
            username = username == null ? "" : username;
            name = name == null ? "" : name;
            instruction = instruction == null ? "" : instruction;
            language = language == null ? "" : language;
            prompts = prompts == null ? new Prompt[0] : Arrays.copyOf(prompts, prompts.length);
        }

        /**
         * Returns a fresh copy each time, so callers can't change the stored prompts.
         */
        public Prompt[] prompts() {
            return Arrays.copyOf(prompts, prompts.length);
        }
    }

    record Prompt(String text, boolean echo) {
        public Prompt {
            text = text == null ? "" : text;
        }
    }
}
