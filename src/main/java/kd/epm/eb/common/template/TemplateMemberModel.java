/*
 * Serializable holder for the members a template uses: its type, and per-dimension member sets for
 * the view, the locked page dimensions and the unlocked row and column dimensions. It also holds
 * one AreaMemberRel per area, with that area's related row and column dimensions, row members, own
 * row and column members and system dimensions, plus a set of dimension strings. Every field is a
 * plain getter and setter pair with no copying, so callers share and may change the stored
 * collections, and each field stays null until its setter runs.
 */
package kd.epm.eb.common.template;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模版成员信息
 */
public class TemplateMemberModel implements Serializable{

	/**
	 * A fixed serialVersionUID; changing it stops instances serialized under the old value from
	 * being read back.
	 */
	private static final long serialVersionUID = -1173558611517840249L;

	//模版类型
	private String templateType;
	
	//视图的成员，包含维度
	//key:维度
	//value:成员集合
	private Map<String, Set<String>> viewMember;
	
	
	//锁定维度的成员
	//key:维度编码
	//value:成员集合
	private Map<String, Set<String>> pageMember;
	
	
	//未锁定的维度
	//key:维度编码
	//value:成员
	private Map<String, Set<String>> rowColMember;

	//分区关联信息
	private List<AreaMemberRel> areaMemberRelList;

	private Set<String> varDimSet;
	
	/**
	 * Static nested, so an instance holds no link to an outer TemplateMemberModel and can be built
	 * on its own.
	 */
	public static class AreaMemberRel{
        //区域逻辑位置
        private String areaIndex;
        //浮动坐标信息
        private Integer floatOnWhere = -1;
        //参与关联的行维度
        private List<String> rowMemberRelDims;
        //参与关联的行成员
        private List<String[]> rowMemberRelList;
        //行列维度及其成员
        private Map<String,Set<String>> rowColMember;
        //系统维度
        private Set<String> sysDimSet;

		//参与关联的列维度
		private List<String> colMemberRelDims;

        public String getAreaIndex() {
            return areaIndex;
        }

        public void setAreaIndex(String areaIndex) {
            this.areaIndex = areaIndex;
        }

        /**
         * Returns -1 until setFloatOnWhere is called; because the type is Integer, the setter can
         * also store null.
         */
        public Integer getFloatOnWhere() {
            return floatOnWhere;
        }

        public void setFloatOnWhere(Integer floatOnWhere) {
            this.floatOnWhere = floatOnWhere;
        }

        public List<String> getRowMemberRelDims() {
            return rowMemberRelDims;
        }

        public void setRowMemberRelDims(List<String> rowMemberRelDims) {
            this.rowMemberRelDims = rowMemberRelDims;
        }

        public List<String[]> getRowMemberRelList() {
            return rowMemberRelList;
        }

        public void setRowMemberRelList(List<String[]> rowMemberRelList) {
            this.rowMemberRelList = rowMemberRelList;
        }

        public Map<String, Set<String>> getRowColMember() {
            return rowColMember;
        }

        public void setRowColMember(Map<String, Set<String>> rowColMember) {
            this.rowColMember = rowColMember;
        }

		public Set<String> getSysDimSet() {
			return sysDimSet;
		}

		public void setSysDimSet(Set<String> sysDimSet) {
			this.sysDimSet = sysDimSet;
		}


		public List<String> getColMemberRelDims() {
			return colMemberRelDims;
		}

		/**
		 * Unlike the other setters here, this one returns this, so it can be chained, for example
		 * rel.setColMemberRelDims(dims).getColMemberRelDims().
		 */
		public AreaMemberRel setColMemberRelDims(List<String> colMemberRelDims) {
			this.colMemberRelDims = colMemberRelDims;
			return this;
		}
	}
	
    public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	public Map<String, Set<String>> getViewMember() {
		return viewMember;
	}

	public void setViewMember(Map<String, Set<String>> viewMember) {
		this.viewMember = viewMember;
	}

	public Map<String, Set<String>> getPageMember() {
		return pageMember;
	}

	public void setPageMember(Map<String, Set<String>> pageMember) {
		this.pageMember = pageMember;
	}

	/**
	 * This map is separate from each AreaMemberRel's own rowColMember; setting one does not change
	 * the other.
	 */
	public Map<String, Set<String>> getRowColMember() {
		return rowColMember;
	}

	public void setRowColMember(Map<String, Set<String>> rowColMember) {
		this.rowColMember = rowColMember;
	}

	public List<AreaMemberRel> getAreaMemberRelList() {
		return areaMemberRelList;
	}

	public void setAreaMemberRelList(List<AreaMemberRel> areaMemberRelList) {
		this.areaMemberRelList = areaMemberRelList;
	}

	public Set<String> getVarDimSet() {
		return varDimSet;
	}

	public void setVarDimSet(Set<String> varDimSet) {
		this.varDimSet = varDimSet;
	}
}
