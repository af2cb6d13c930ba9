/*
 * Mutable holder of execution flags for other code to read; it has no logic.
 */
package kd.epm.eb.common.olapdao;

public class OlapExecuteOption {

    /**
     * Boxed, so it stays null until set, which lets readers tell "not set" apart from false.
     */
    private Boolean fullComputeMode;

    public Boolean getFullComputeMode() {
        return this.fullComputeMode;
    }

    public void setFullComputeMode(Boolean fullComputeMode) {
        this.fullComputeMode = fullComputeMode;
    }

    /**
     * Defaults to true, unlike returnChangeData, which defaults to false.
     */
    private boolean ignoreZeroValue = true;

    public void setIgnoreZeroValue(boolean ignoreZeroValue) {
        this.ignoreZeroValue = ignoreZeroValue;
    }

    public boolean isIgnoreZeroValue() {
        return this.ignoreZeroValue;
    }

    private boolean returnChangeData = false;

    public boolean isReturnChangeData() {
        return returnChangeData;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }
}
