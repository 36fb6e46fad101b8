package com.fenlalio.slavesdk;

/**
 * Told by a task when its request finished (the task's request code) or failed (operation type,
 * STAGE and STATUS, as TerminalResultMapper reads them).
 */
interface ProgressListener {

    void onSuccess(int requestCode);

    void onError(int operationType, int stage, int status);
}
