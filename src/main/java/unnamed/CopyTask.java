package unnamed;

import android.app.job.JobParameters;

import com.dalbeto.kvat.AlertJobService;

/**
 * Kind 0: the alert job's thread, which checks alerts and then finishes the job. Kind 2: the PIN
 * dialog's exit link, which closes the dialog and runs onError.
 */
public final class CopyTask implements Runnable {
   public final Object target;
   public final int kind;
   public final Object arg;

   public CopyTask(Object target, int kind, Object arg) {
      this.target = target;
      this.kind = kind;
      this.arg = arg;
   }

   @Override
   public final void run() {
      if (kind == 2) {
         ((PinPromptDialog) target).dismiss();
         ((LockResultCallback) arg).run();
         return;
      }
      AlertJobService service = (AlertJobService) target;
      try {
         AlertJobService.checkAlerts(service);
      } catch (Exception e) {
         Logger.warn("alerts: " + e);
      } finally {
         service.jobFinished((JobParameters) arg, false);
      }
   }
}
