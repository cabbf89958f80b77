/*
 * Exposes SemaphoreSegments.createSegment as a two-argument function object, held in
 * CREATE_SEGMENT. invoke unboxes the first argument to a long id, casts the second to the previous
 * PermitSegment, and returns a new PermitSegment linked to it, with 0 as the last argument.
 */
package unnamed;

import kotlin.jvm.functions.Function2;

public final class CreateSegmentReference extends FunctionReferenceBase implements Function2 {
   public static final CreateSegmentReference CREATE_SEGMENT = new CreateSegmentReference(2, SemaphoreSegments.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

   public CreateSegmentReference(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object id, Object previous) {
      long segmentId = ((Number)id).longValue();
      PermitSegment previousSegment = (PermitSegment)previous;
      // Reads SemaphoreSegments before the segment is built.
      int constant = SemaphoreSegments.SEGMENT_CONSTANT;
      return new PermitSegment(segmentId, previousSegment, 0);
   }
}
