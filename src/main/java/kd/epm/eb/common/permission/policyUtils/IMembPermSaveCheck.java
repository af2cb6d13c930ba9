/*
 * Hook run before a permission scheme is saved; it receives the save arguments plus the form view
 * and data model the save came from.
 */
package kd.epm.eb.common.permission.policyUtils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * 权限方案保存前的检查：不通过时返回 false，并在 args.getCheckErrorMsg() 中加入提示
 */
public interface IMembPermSaveCheck {

    boolean check(PermSaveArgs args, IFormView formView, IDataModel dataModel);
}
