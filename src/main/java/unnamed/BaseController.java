// The plainest declaration a library fragment needs.
package unnamed;

public abstract class BaseController {
}
