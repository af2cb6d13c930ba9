// Stand-in for the platform's form view interface: the members the module calls.
package kd.bos.form;

public interface IFormView {

    IFormView getParentView();

    String getEntityId();

    String getPageId();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getViewNoPlugin(String pageId);

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);
}
