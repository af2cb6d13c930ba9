// Stand-in for the platform's multi-language text.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public interface ILocaleString extends Serializable {

    String getLocaleValue();
}
