/*
 * String constants naming the eb_templatestyle entity and its fields: id, model, name, number, the
 * row, column, cell, attribute and title JSON fields, and the default, border colour and preset
 * fields.
 */
package kd.epm.eb.common.orm.templatestyle;

public interface EbTemplatestyleOrmConstant {

    String eb_templatestyle = "eb_templatestyle";

    String id = "id";

    String model = "model";

    String name = "name";

    String number = "number";

    String rowjson = "rowjson";

    String coljson = "coljson";

    String celjson = "celjson";

    String attrjson = "attrjson";

    String titjson = "titjson";

    String isdefault = "isdefault";

    String bordercolor = "bordercolor";
    
    String preset = "preset";

}
