// Stand-in for the platform's list view: a form view whose bill form comes from its list show parameter.
package kd.bos.mvc.list;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    public ListView(String pageId, ListShowParameter showParameter) {
        super(pageId, showParameter);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
