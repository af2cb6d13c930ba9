/*
 * Mutable leaf record that ties one compare result to its range and to the grid cells that show
 * it.
 */
package kd.epm.eb.common.versionconstrast;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 叶节点：所属范围、对比数据、对应的单元格位置、行 id
 */
public class VersionConstrastNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A boxed id, which stays null until setId is called.
     */
    private Long id;
    private String rangeKey;
    private VersionConstrastData data;
    /**
     * The list is final and getPoints returns it directly, so anything added through the getter
     * lands in this same list.
     */
    private final List<Point> points = new ArrayList<>(2);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRangeKey() {
        return rangeKey;
    }

    public void setRangeKey(String rangeKey) {
        this.rangeKey = rangeKey;
    }

    public VersionConstrastData getData() {
        return data;
    }

    public void setData(VersionConstrastData data) {
        this.data = data;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void addPoint(Point point) {
        points.add(point);
    }
}
