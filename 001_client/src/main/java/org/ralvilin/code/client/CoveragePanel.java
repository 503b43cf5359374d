/*
 * Loads method lists from semicolon-separated files and coverage counts from JSON messages, keeps
 * them per application, and shows them as a Swing tree of applications, classes and methods. Both
 * loaders write into the shared applications map. There, each ApplicationInfo indexes its
 * MethodInfo objects by id and groups the same objects into ClassInfo lists by class name, so
 * coverage from one source is matched to methods from the other by id. After either loader changes
 * the map, updateTree discards the old tree and builds a new one, and TreeRenderer colours each
 * node by whether any coverage lies beneath it.
 */
package org.ralvilin.code.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonStreamParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CoveragePanel extends JPanel {
	private static final long serialVersionUID = 9216559768517717032L;

	/**
	 * Methods of one class, held as the list itself; instances are only created by
	 * ApplicationInfo.addMethod, which adds a method straight away, so a shown class is never
	 * empty.
	 */
	protected class ClassInfo extends ArrayList<MethodInfo> {
		private static final long serialVersionUID = 7570066314831054168L;
		private String name;
		
		private class NameComparator implements Comparator<MethodInfo> {
			@Override
			public int compare(MethodInfo first, MethodInfo second) {
				return first.getHeader().compareTo(second.getHeader());
			}
		}
		
		public ClassInfo(String name) {
			this.name = name;
		}
		
		/**
		 * Reorders the list in place by method header, so later iteration sees the sorted order;
		 * updateTree calls it before adding method nodes.
		 */
		public void sort() {
			Collections.sort(this, new NameComparator());
		}
		
		public String getName() {
			return name;
		}

		/**
		 * Counted anew on every call rather than cached, so it reflects the latest setCoverage
		 * values.
		 */
		public int getCoveredMethodNum() {
			int covered = 0;
			
			for(MethodInfo method: this) {
				if(method.getCoverage() > 0)
					covered++;
			}
			
			return covered;
		}
		
		/**
		 * Share of methods with positive coverage, e.g. 3 of 4 covered gives 300.0 / 4 = 75.0%.
		 */
		public String toString() {
			return name + " (covered: " + (getCoveredMethodNum() * 100.0f) / size() + "%)";
		}
	}
	
	protected class MethodInfo {
		private int id;
		private String header;
		/**
		 * Hit count for the method; zero, the default, means not covered and any positive value
		 * means covered.
		 */
		private int coverage;
		
		public MethodInfo(int id, String header) {
			this.id = id;
			this.header = header;
		}
		
		public void setCoverage(int coverage) {
			this.coverage = coverage;
		}
		
		public int getId() {
			return id;
		}

		public String getHeader() {
			return header;
		}
		
		public int getCoverage() {
			return coverage;
		}
		
		public String toString() {
			return "(covered: " + getCoverage() + ", id: " + getId() + ") " + getHeader();
		}
	}

	/**
	 * Per-application store: methods indexes by id for updates, classes groups the same objects by
	 * class name for display, and coveredMethod is a running count kept in step by addMethod and
	 * updateCoverage.
	 */
	protected class ApplicationInfo {
		private Map<Integer, MethodInfo> methods = new HashMap<Integer, MethodInfo>();
		private Map<String, ClassInfo> classes = new HashMap<String, ClassInfo>();
		private String name;
		private int coveredMethod = 0;

		public ApplicationInfo(String name) {
			this.name = name;   
		}
		
		/**
		 * Creates the class group on first use of a class name; a method that already carries
		 * positive coverage is counted at once.
		 */
		public void addMethod(MethodInfo method, String className) {
			if(!classes.containsKey(className)) {
				classes.put(className, new ClassInfo(className));
			}
			
			classes.get(className).add(method);
			methods.put(method.getId(), method);
			
			if(method.getCoverage() > 0) {
				coveredMethod++;
			}
		}
		
		/**
		 * Ids not in the map are ignored. The counter changes only when a method crosses zero: 0
		 * to 3 adds one, 5 to 0 removes one, 2 to 7 leaves it alone.
		 */
		public void updateCoverage(int methodId, int coverage) {
			if(methods.containsKey(methodId)) {
				MethodInfo method = methods.get(methodId);
				
				if(method.getCoverage() != coverage) {
					if(coverage == 0) {
						coveredMethod--;
					} else if(method.getCoverage() == 0) {
						coveredMethod++;
					}
				}
				
				method.setCoverage(coverage);
			}
		}
		
		public String getName() {
			return name;
		}
		
		public Map<String, ClassInfo> getCoverage() {
			return classes;
		}
		
		public int getCoveredMethodNum() {
			return coveredMethod;
		}
		
		public String toString() {
			// The empty check avoids dividing by zero for an application with no methods; e.g. 2
			// covered of 8 shows 25.0%.
			return name + " (covered: " + (methods.isEmpty() ? 0.0f : (getCoveredMethodNum() * 100.0f) / methods.size()) + "%)";
		}
	}
	
	/**
	 * Draws nodes with any coverage in bold dark green and the rest in plain grey; the root node,
	 * whose user object is a String, falls to the black branch.
	 */
	class TreeRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = -1801898411633675595L;

		private final Color coveredColor = new Color(10, 110, 10), notCoveredColor = Color.gray;
		private final Font coveredFont = new Font("Serif", Font.BOLD, 13), notCoveredFont = new Font("Serif", Font.PLAIN, 12);
		
		@Override
	    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
	        
			Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
	        if(userObject instanceof MethodInfo) {
	        	if(((MethodInfo)userObject).getCoverage() > 0) {
	                setTextNonSelectionColor(coveredColor);
	                setFont(coveredFont);
	        	} else {
	        		setTextNonSelectionColor(notCoveredColor);
	                setFont(notCoveredFont);
	        	}
	        } else if(userObject instanceof ClassInfo) {
	        	if(((ClassInfo)userObject).getCoveredMethodNum() > 0) {
	                setTextNonSelectionColor(coveredColor);
	                setFont(coveredFont);
	        	} else {
	        		setTextNonSelectionColor(notCoveredColor);
	                setFont(notCoveredFont);
	        	}
	        } else if(userObject instanceof ApplicationInfo) {
	        	if(((ApplicationInfo)userObject).getCoveredMethodNum() > 0) {
	                setTextNonSelectionColor(coveredColor);
	                setFont(coveredFont);
	        	} else {
	        		setTextNonSelectionColor(notCoveredColor);
	                setFont(notCoveredFont);
	        	}
	        } else {
	            setTextNonSelectionColor(Color.black);
	            setFont(new Font("Serif", Font.PLAIN, 12));
	        }
	        // The colour is set before this call because the superclass applies the non-selection
	        // colour as the foreground while it configures the label.
	        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
	        return this;
	    }		
	}
	
	/**
	 * Application name to its data, shared by the CSV and JSON loaders and read by updateTree.
	 */
	private Map<String, ApplicationInfo> applications = new HashMap<String, ApplicationInfo>();
	/**
	 * Empty until a JSON message brings a timestamp; shown in the root label.
	 */
	private String currentTimestamp = "";
	
	CoveragePanel() {
		setLayout(new BorderLayout());
	}
	
	/**
	 * Expects a first line of the form ProjectName;name, followed by id;header;className lines.
	 */
	public void parseApplicationMethodCsv(String fileName) throws IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String strLine = "";
		
			if ((strLine = br.readLine()) != null) {
				String[] columns = strLine.split(";");
			
				// If the first line is not such a header, the file is ignored and the tree is not
				// rebuilt.
				if(columns.length == 2 && "ProjectName".compareTo(columns[0]) == 0) {
					ApplicationInfo ainfo = new ApplicationInfo(columns[1]);
				
					while ((strLine = br.readLine()) != null) {
						String[] methodInfo = strLine.split(";");
					
						// Lines without exactly three fields are skipped; a non-numeric id makes
						// parseInt throw NumberFormatException, which leaves the map unchanged
						// because ainfo is not yet stored.
						if(methodInfo.length == 3) {
							int id = Integer.parseInt(methodInfo[0]);
							MethodInfo method = new MethodInfo(id, methodInfo[1]);
							ainfo.addMethod(method, methodInfo[2]);
						}
					}
				
					// Reloading an application keeps its coverage: each old method's value is
					// copied to the new method with the same id, including the Method-i
					// placeholders made by updateCoverageInformation, and ids missing from the new
					// file are dropped.
					if(applications.containsKey(ainfo.getName())) {
						ApplicationInfo eainfo = applications.get(ainfo.getName());
					
						for(Map.Entry<String, ClassInfo> classInfo:eainfo.getCoverage().entrySet()) {
							for(MethodInfo method:classInfo.getValue()) {
								ainfo.updateCoverage(method.getId(), method.getCoverage());
							}
						}
					}
				
					// Replaces any earlier entry of the same name.
					applications.put(ainfo.getName(), ainfo);
				
					updateTree();
				}
			}
		}
	}
	
	/**
	 * Update coverage information by string, and show the modified coverage tree.
	 * String is represented as a Json string.
	 * @param coverage Json format string that contains coverage data.
	 */
	public void updateCoverageInformation(String coverage) {
		// Only the first JSON value in the string is read; it must be an object, or
		// getAsJsonObject throws.
		JsonStreamParser parser = new JsonStreamParser(coverage);
		
		if(parser.hasNext()) {
			JsonObject message = parser.next().getAsJsonObject();
			
			if(message.has("timestamp")) {
				currentTimestamp = message.get("timestamp").getAsString();
			}
			
			if(message.has("data")) {
				JsonObject data = message.getAsJsonObject("data");
				
				// Each entry maps an application name to an array of coverage values whose index
				// is the method id, e.g. [0, 4] gives id 0 coverage 0 and id 1 coverage 4.
				for(Map.Entry<String, JsonElement> application:data.entrySet()) {
					boolean exist = true;
					ApplicationInfo app = applications.get(application.getKey());
					
					if(app == null) {
						app = new ApplicationInfo(application.getKey());
						exist = false;
					}
					
					JsonArray coverageList = application.getValue().getAsJsonArray();
					int methodNum = coverageList.size();

					for(int i = 0; i < methodNum; i++) {
						// Known applications only receive updates for ids they already have.
						// Unknown applications get placeholder methods named Method-i in a class
						// called undefined; a later method-list file of the same name replaces
						// them while keeping their values.
						if(exist) {
							app.updateCoverage(i, coverageList.get(i).getAsInt());
						} else {
							MethodInfo method = new MethodInfo(i, "Method-" + i);
							method.setCoverage(coverageList.get(i).getAsInt());
							app.addMethod(method, "undefined");
						}
					}
					
					if(!exist) {
						applications.put(app.getName(), app);
					}
				}
			}
			
			// Rebuilt even when no data key is present, so a new timestamp alone still reaches the
			// root label.
			updateTree();
		}
	}
	
	/**
	 * Rebuilds the whole view from applications with a new JTree each time, so expansion state is
	 * not kept; applications and classes are sorted by name, methods by header.
	 */
	private void updateTree() {
		removeAll();		
		
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("Coverage information - " + currentTimestamp);

		List<String> sorted = new ArrayList<String>(applications.keySet());
		Collections.sort(sorted);
		
		for(String applicationName:sorted) {
			DefaultMutableTreeNode applicationNode = new DefaultMutableTreeNode(applications.get(applicationName));
			top.add(applicationNode);
			Map<String, ClassInfo> classMap = applications.get(applicationName).getCoverage();
			
			List<String> sortedClassName = new ArrayList<String>(classMap.keySet());
			Collections.sort(sortedClassName);
			
			for(String classInfoName:sortedClassName) {
				DefaultMutableTreeNode classNode = new DefaultMutableTreeNode(classMap.get(classInfoName));
				applicationNode.add(classNode);
				ClassInfo classInfo = classMap.get(classInfoName);
				classInfo.sort();
				
				for(MethodInfo method:classInfo) {
					classNode.add(new DefaultMutableTreeNode(method));
				}
			}
		}
		
		JTree tree = new JTree(top);
		tree.setCellRenderer(new TreeRenderer());

		add(tree, BorderLayout.CENTER);
		// Needed after removeAll and add so the panel lays out and repaints the new tree.
		updateUI();
	}
}
