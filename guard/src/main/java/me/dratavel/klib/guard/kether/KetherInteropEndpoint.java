/*
 * Callbacks for one attached plugin: adding and removing action names per namespace, resolving an
 * action to a numeric statement id, processing that id asynchronously with a result slot, and
 * releasing ids.
 */
package me.dratavel.klib.guard.kether;

import java.util.concurrent.CompletionStage;

public interface KetherInteropEndpoint {
    void addActions(KetherInteropPeer remote,
                    String namespace,
                    String[] actions);

    void removeActions(KetherInteropPeer remote,
                       String namespace,
                       String[] actions);

    long resolve(KetherInteropPeer remote,
                 String plugin,
                 Object frame,
                 String namespace,
                 String action);

    CompletionStage<Object> process(KetherInteropPeer remote,
                                    String plugin,
                                    long statementId,
                                    Object resultSlot);

    /**
     * Takes the same kind of long statement id that resolve returns and process consumes.
     */
    void release(long statementId);

    void close();
}
