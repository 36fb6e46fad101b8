/*
 * Runs on the main thread to put a message into the shared toast and show it. Empty messages are
 * skipped, and any exception, including a null message, is only logged.
 */
package com.fenlalio.slavesdk;

class ToastShowRunnable implements Runnable {

    final ToastResultHandler handler;
    final String message;

    ToastShowRunnable(ToastResultHandler hold, String msg) {
        handler = hold;
        message = msg;
    }

    @Override
    public void run() {
        try {
            if (!message.isEmpty()) {
                handler.toast.setText(message);
                handler.toast.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
