// The plainest declaration a library fragment needs.
package unnamed;

import com.google.android.gms.common.api.Status;

public class ApiExceptionBase extends Exception {
   public ApiExceptionBase(Status status) {
   }
}
