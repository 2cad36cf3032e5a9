/*
 * Relays one voice note's progress to ChatService under its message key, redrawing only while its
 * chat, matched by name, is open. Each update is posted to the service's main handler, so
 * voiceStages and render run on that thread.
 */
package app.teldetra;

import app.teldetra.voice.VoiceManager;

// Shows a voice note's progress and errors on the chat it belongs to.
class ChatServiceVoiceListener implements VoiceManager.Listener {
    final ChatService chatService;
    final String key;
    final String name;

    ChatServiceVoiceListener(ChatService chatService, String key, String name) {
        this.chatService = chatService;
        this.key = key; this.name = name;
    }

    @Override
    public void stage(String s) {
        // Only a stage's first line is shown; null becomes an empty stage.
        String text = s == null ? "" : s.split("\n")[0];
        chatService.main.post(() -> {
            chatService.voiceStages.put(key, "\uD83C\uDFA4 " + text);
            if (name.equals(chatService.chatName)) chatService.render();
        });
    }

    @Override
    public void done(String said, String clean, String themSees, long ms) {
        chatService.main.post(() -> {
            // Success just clears the stage; the result texts are not used here.
            chatService.voiceStages.remove(key);
            if (name.equals(chatService.chatName)) chatService.render();
        });
    }

    @Override
    public void error(String what) {
        chatService.main.post(() -> {
            chatService.voiceStages.put(key, "\u26A0 " + what);
            if (name.equals(chatService.chatName)) chatService.render();
            // The error stays for nine seconds, then is cleared
            chatService.main.postDelayed(() -> {
                chatService.voiceStages.remove(key);
                // Put the message's flip back in line with the voiceAuto flag
                if (chatService.prefs.flag("voiceAuto", false) != chatService.prefs.flipped(key))
                    chatService.prefs.flip(key);
                // Unlike the other redraws, this one runs for whichever chat is open.
                if (chatService.chat != null) chatService.render();
            }, 9_000);
        });
    }
}
