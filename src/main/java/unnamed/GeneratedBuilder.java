/*
 * Builds messages copy-on-write. instance starts as a mutable copy of the immutable default;
 * buildPartial freezes it in place and returns that same object; ensureMutable replaces a frozen
 * instance with a fresh mutable copy merged from it. Because buildPartial and clone both leave
 * instance frozen, code that changes instance afterwards has to call ensureMutable first.
 */
package unnamed;

public abstract class GeneratedBuilder implements Cloneable {
   public final MessageBase defaultInstance;
   public MessageBase instance;

   public GeneratedBuilder(MessageBase defaultInstance) {
      this.defaultInstance = defaultInstance;
      if (defaultInstance.isMutable()) {
         Logger.error("Default instance must be immutable.");
         // throw null raises NullPointerException after the log call, so a mutable default is
         // rejected.
         throw null;
      } else {
         this.instance = defaultInstance.newMutableInstance();
      }
   }

   public final void ensureMutable() {
      if (!this.instance.isMutable()) {
         MessageBase copy = this.defaultInstance.newMutableInstance();
         MessageBase current = this.instance;
         SchemaRegistry.INSTANCE.schemaFor(copy.getClass()).mergeFrom(copy, current);
         this.instance = copy;
      }

   }

   public final MessageBase buildChecked() {
      MessageBase message = this.buildPartial();
      message.getClass();
      if (MessageBase.isInitialized(message, true)) {
         return message;
      } else {
         throw new UninitializedException();
      }
   }

   public final MessageBase buildPartial() {
      MessageBase message = this.instance;
      if (!message.isMutable()) {
         return message;
      } else {
         SchemaRegistry.INSTANCE.schemaFor(message.getClass()).makeImmutable(message);
         message.setImmutable();
         return this.instance;
      }
   }

   @Override
   public final Object clone() {
      GeneratedBuilder builder = (GeneratedBuilder)this.defaultInstance.dynamicMethod(5);
      // Both builders now hold the same frozen message; each copies it on its next ensureMutable.
      builder.instance = this.buildPartial();
      return builder;
   }
}
