// Stand-in for the platform's form metadata cache: every form is bound to the entity of its own id.
package kd.bos.form;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
