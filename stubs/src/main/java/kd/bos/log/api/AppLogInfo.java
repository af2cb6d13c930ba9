// Stand-in for the platform's application log entry (used as a type only).
package kd.bos.log.api;

import java.io.Serializable;

public class AppLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
