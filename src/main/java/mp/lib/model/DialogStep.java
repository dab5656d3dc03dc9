package mp.lib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of a card payment, as the payment server leads it: its name, the view that shows it
 * and the values it asks for.
 */
public class DialogStep {
    public static class Param {
        final String name;
        final String value;
        final boolean required;
        final String validator;

        public Param(String name, String value, boolean required, String validator) {
            this.name = name;
            this.value = value;
            this.required = required;
            this.validator = validator;
        }

        public boolean isRequired() {
            return required;
        }

        /**
         * The validator is kept as the server gave it.
         */
        public String getValidator() {
            return validator;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    final String name;
    final String viewName;
    /**
     * In the order first added. getParams gives this list itself, not a copy.
     */
    final List<Param> params = new ArrayList<Param>();

    public DialogStep(String name, String viewName) {
        this.name = name;
        this.viewName = viewName;
    }

    public String getName() {
        return name;
    }

    public String getViewName() {
        return viewName;
    }

    public List<Param> getParams() {
        return params;
    }

    /** Adds the value, in place of one given before under the same name. */
    public void addParam(Param param) {
        // A replaced param keeps its place, so names stay unique and the order of first addition
        // stays.
        for (int i = 0; i < params.size(); i++) {
            if (params.get(i).name.equals(param.name)) {
                params.set(i, param);
                return;
            }
        }
        params.add(param);
    }
}
