/*
 * Probe contract where detect reports an address's outcome through the Callback's onSuccess or
 * onError.
 */
package com.ai.ipu.dmp.coap.mgmt.a;

public interface Detector<Type> {

    void detect(Type address, Callback callback);

    abstract class Callback {
        public abstract void onSuccess(String token);

        public abstract void onError(Throwable throwable);
    }

}
