// Stand-in for libpd's PdListener: what a listener added to the PdUiDispatcher receives for its
// symbol. Adapter does nothing, so a listener overrides only what it needs.
package org.puredata.core;

public interface PdListener {
    void receiveFloat(String source, float x);

    void receiveBang(String source);

    class Adapter implements PdListener {
        @Override
        public void receiveFloat(String source, float x) {
        }

        @Override
        public void receiveBang(String source) {
        }
    }
}
