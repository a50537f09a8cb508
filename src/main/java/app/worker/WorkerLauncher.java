/*
 * Declares starting work for a work spec id with runtime extras, returning a future for the
 * outcome.
 */
package app.worker;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface WorkerLauncher {

    ListenableFuture startWork(
      Context context,
      UUID workSpecId,
      RuntimeExtras startWorkRuntimeExtras);
}
