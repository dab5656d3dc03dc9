/*
 * Holds the step the payment server returns after a card screen: the next DialogStep and the
 * success and error texts, on top of this step's own name, view and parameters.
 */
package mp.lib.model;

/**
 * The payment server's answer to a card step: the next step, or a success or error text.
 */
public class CardStep extends DialogStep {
    private final DialogStep nextStep;
    private final String successText;
    private final String errorText;

    public CardStep(String name, String viewName, DialogStep nextStep, String successText, String errorText) {
        super(name, viewName);
        this.nextStep = nextStep;
        this.successText = successText;
        this.errorText = errorText;
    }

    public DialogStep getNextStep() {
        return nextStep;
    }

    public String getSuccessText() {
        return successText;
    }

    public String getErrorText() {
        return errorText;
    }

    /**
     * A linear search returns the first parameter whose name equals the argument exactly, or null
     * when none does.
     */
    public DialogStep.Param getParam(String name) {
        for (DialogStep.Param param : params) {
            if (param.name.equals(name)) {
                return param;
            }
        }
        return null;
    }
}
