/*
 * Callback interface that receives two objects together in one accept call.
 */
package unnamed;

public interface PairConsumer {
   void accept(Object firstEvent, Object secondEvent);
}
