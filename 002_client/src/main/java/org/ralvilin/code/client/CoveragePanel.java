/*
 * Keeps method coverage for several applications and shows it as a colored Swing tree. The data
 * comes from a semicolon-separated method list file and from JSON coverage messages. Each
 * ApplicationInfo groups MethodInfo objects by class name in ClassInfo lists and indexes the same
 * objects by id, so an update through either path is seen by both. After changing the applications
 * map, each parse method calls updateTree, which discards the panel's children and builds a new
 * JTree sorted by application and class name. TreeRenderer draws covered nodes in bold green and
 * uncovered ones in plain gray.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CoveragePanel extends JPanel {
	private static final long serialVersionUID = 9216559768517717032L;

	// storing method coverage information
	protected class MethodInfo {
		private int id;		// id of the method
		private String header; // signature of the method
		/**
		 * Starts at 0; any value above 0 counts as covered everywhere in this panel.
		 */
		private int coverage;
		
		public MethodInfo(int id, String header) {
			super();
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

		@Override
		public String toString() {
			// This text becomes the label of the method's tree leaf.
			return "(covered: " + getCoverage() + ", id: " + getId() + ") " + getHeader();
		}
		
	}

	// storing class coverage information
	protected class ClassInfo extends ArrayList<MethodInfo> {
		private static final long serialVersionUID = 7570066314831054168L;
		private String name;	// name of the class

		public ClassInfo(String name) {
			super();
			this.name = name;
		}

		public String getName() {
			return name;
		}
		
		/**
		 * Recounted on every call, so it always reflects the current MethodInfo values, which
		 * updateCoverage changes in place.
		 */
		public int getCoveredMethodNum() {
			int covered = 0;
			for (MethodInfo method : this) {
				if (method.getCoverage() > 0)
					covered++;
			}
			return covered;
		}

		@Override
		public String toString() {
			// A ClassInfo is created only in addMethod right before a method is added, so size()
			// is at least 1 here; for example, 3 covered of 4 gives 75.0%.
			return name + " (covered: " + (getCoveredMethodNum() * 100.0f / size()) + "%)";
		}
	}

	// storing application coverage information
	protected class ApplicationInfo {
		// has the same Method objects with the classes attribute
		private Map<Integer, MethodInfo> methods = new HashMap<Integer, MethodInfo>();	
		/**
		 * Keyed by class name; the lists hold the same MethodInfo objects as the methods map.
		 */
		private Map<String, ClassInfo> classes = new HashMap<String, ClassInfo>();		
		private String name; // name of the application
		/**
		 * Running count kept in step by addMethod and updateCoverage, so toString and the renderer
		 * need not rescan every method.
		 */
		private int coveredMethod = 0;

		public ApplicationInfo(String name) {
			super();
			this.name = name;
		}
		
		/**
		 * The class list is created on first use. A repeated id replaces the entry in methods,
		 * while the earlier object stays in its class list.
		 */
		public void addMethod(MethodInfo method, String className) {
			if (!classes.containsKey(className)) {
				classes.put(className, new ClassInfo(className));
			}
			classes.get(className).add(method);
			methods.put(method.getId(), method);
			// A method can arrive already covered, as in updateCoverageInformation, which sets
			// coverage before adding it.
			if (method.getCoverage() > 0)
				coveredMethod++;
		}
		
		// works incremetal
		public void updateCoverage(int methodId, int coverage) {
			// Ids that are not in the map are ignored, so coverage for methods absent from the
			// list is dropped.
			if (methods.containsKey(methodId)) {
				MethodInfo method = methods.get(methodId);
				// The count changes only when coverage crosses zero: 0 to 5 adds one, 5 to 0
				// removes one, and 5 to 7 leaves it as it is.
				if (method.getCoverage() != coverage) {
					if (coverage == 0)
						coveredMethod--;
					else if (method.getCoverage() == 0) {
						coveredMethod++;
					}
				}
				// This is set after the comparison because the comparison needs the old value.
				methods.get(methodId).setCoverage(coverage);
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
		
		/**
		 * With no methods this shows 0.0%.
		 */
		@Override
		public String toString() {
			// For example, 2 covered of 8 methods gives 25.0%.
			return name + " (covered: " + (methods.isEmpty() ? 0.0f : getCoveredMethodNum() * 100.0f / methods.size()) + "%)";
		}

	}
	
	// for coloring tree elements
	class TreeRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = -1801898411633675595L;
		private final Color coveredColor = new Color(10, 110, 10);
		private final Color notCoveredColor = Color.gray;
		private final Font coveredFont = new Font("Serif", Font.BOLD, 13);
		private final Font notCoveredFont = new Font("Serif", Font.PLAIN, 12);
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree,
				Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {
			// The cast relies on updateTree building every node as a DefaultMutableTreeNode.
			Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
			if (userObject instanceof MethodInfo) {
				if (((MethodInfo) userObject).getCoverage() > 0) {
					setTextNonSelectionColor(coveredColor);
					setFont(coveredFont);
				} else {
					setTextNonSelectionColor(notCoveredColor);
					setFont(notCoveredFont);
				}
			} else if (userObject instanceof ClassInfo) {
				// A class or application counts as covered once at least one of its methods has
				// coverage above 0.
				if (((ClassInfo) userObject).getCoveredMethodNum() > 0) {
					setTextNonSelectionColor(coveredColor);
					setFont(coveredFont);
				} else {
					setTextNonSelectionColor(notCoveredColor);
					setFont(notCoveredFont);
				}
			} else if (userObject instanceof ApplicationInfo) {
				if (((ApplicationInfo) userObject).getCoveredMethodNum() > 0) {
					setTextNonSelectionColor(coveredColor);
					setFont(coveredFont);
				} else {
					setTextNonSelectionColor(notCoveredColor);
					setFont(notCoveredFont);
				}
			} else {
				// Reached for the root node, whose user object is a plain String.
				setTextNonSelectionColor(Color.black);
				setFont(new Font("Serif", Font.PLAIN, 12));
			}
			// The super call sets the label text from the value's toString. One renderer component
			// is reused for every cell, so each branch above must set both color and font, or one
			// cell's style would carry into the next.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			return this;
		}
	}

	// attribute of the CoveragePanel
	private Map<String, ApplicationInfo> applications = new HashMap<String, ApplicationInfo>();	
	/**
	 * Shown in the root label; it stays empty until a JSON message with a timestamp arrives.
	 */
	private String currentTimestamp = "";

	// constructor of the CoveragePanel
	CoveragePanel() {
		setLayout(new BorderLayout());
	}

	// parse a method list file
	public void parseApplicationMethodCsv(String fileName) throws IOException {
		// The expected format is a first line "ProjectName;name" followed by lines
		// "id;header;className". Lines with another column count are skipped, and a non-numeric id
		// throws NumberFormatException out of this method. If the first line does not match,
		// nothing is loaded.
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String strLine = "";
			if ((strLine = br.readLine()) != null) {
				String[] columns = strLine.split(";");
				if (columns.length == 2 && "ProjectName".compareTo(columns[0]) == 0) {
					ApplicationInfo ainfo = new ApplicationInfo(columns[1]);
					while ((strLine = br.readLine()) != null) {
						String[] methodInfo = strLine.split(";");
						if (methodInfo.length == 3) {
							int id = Integer.parseInt(methodInfo[0]);
							MethodInfo method = new MethodInfo(id, methodInfo[1]);
							ainfo.addMethod(method, methodInfo[2]);
						}
					}
					// Carries coverage over from an application already known by this name, for
					// example one created from JSON with placeholder methods. Values are matched
					// by id.
					if (applications.containsKey(ainfo.getName())) {
						ApplicationInfo eainfo = applications.get(ainfo.getName());
						for (Map.Entry<String, ClassInfo> classInfo : eainfo.getCoverage().entrySet()) {
							for (MethodInfo method : classInfo.getValue())
								ainfo.updateCoverage(method.getId(), method.getCoverage());
						}
					}
					// Replaces any earlier entry for the same name.
					applications.put(ainfo.getName(), ainfo);
					updateTree();
				}
			}
		}
	}

	// parse the json string received from the endpoint 
	public void updateCoverageInformation(String coverage) {
		// Only the first JSON value is read. Its expected shape is an object with "timestamp" and
		// a "data" object that maps each application name to an array of coverage numbers.
		JsonStreamParser parser = new JsonStreamParser(coverage);
		if (parser.hasNext()) {
		    JsonObject message = parser.next().getAsJsonObject();
		    if (message.has("timestamp")) {
		    	currentTimestamp = message.get("timestamp").getAsString();
		    }
		    if (message.has("data")) {
		    	JsonObject data = message.getAsJsonObject("data");
		    	// The array index is used as the method id.
		    	for (Map.Entry<String, JsonElement> application : data.entrySet()) {
		    		boolean exist = true;
		    		ApplicationInfo app = applications.get(application.getKey());
		    		if (app == null) {
		    			app = new ApplicationInfo(application.getKey());
		    			exist = false;
		    		}
		    		JsonArray coverageList = application.getValue().getAsJsonArray();
		    		int methodNum = coverageList.size();
		    		for (int i = 0; i < methodNum; i++) {
		    			// A known application only updates ids it already has. An unknown one gets
		    			// placeholder methods "Method-i" under the class "undefined".
		    			if (exist) {
		    				app.updateCoverage(i, coverageList.get(i).getAsInt());
		    			} else {
		    				MethodInfo method = new MethodInfo(i, "Method-" + i);
		    				method.setCoverage(coverageList.get(i).getAsInt());
		    				app.addMethod(method, "undefined");
		    			}
		    		}
		    		if (!exist) {
		    			applications.put(app.getName(), app);
		    		}
		    	}
		    }
		    // Runs even without "data", so a new timestamp still reaches the root label.
		    updateTree();
		}
	}

	// if any data is changed redraw the tree
	private void updateTree() {
		// Without removeAll each rebuild would add another tree below the old ones.
		removeAll();
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("Coverage information - " + currentTimestamp);
		// sort application names for better sorted presentation
		List<String> sorted = new ArrayList<String>(applications.keySet());
        Collections.sort(sorted);
        for (String applicationName : sorted) {
        	DefaultMutableTreeNode applicationNode = new DefaultMutableTreeNode(applications.get(applicationName));
			top.add(applicationNode);
			Map<String, ClassInfo> classMap = applications.get(applicationName).getCoverage();

			// sort class names for better sorted presentation
			List<String> sortedClassName = new ArrayList<String>(classMap.keySet());
	        Collections.sort(sortedClassName);

			for (String classInfoName : sortedClassName) {
				DefaultMutableTreeNode classNode = new DefaultMutableTreeNode(classMap.get(classInfoName));
				applicationNode.add(classNode);
				for (MethodInfo method : classMap.get(classInfoName)) {
					classNode.add(new DefaultMutableTreeNode(method));
				}
			}
		}
		
		// A new JTree is built every time, so expansion and selection state are not kept between
		// updates.
		JTree tree = new JTree(top);
		tree.setCellRenderer(new TreeRenderer());
		add(tree, BorderLayout.CENTER);
		// Refreshes the panel so the replaced child is laid out and painted.
		updateUI();
	}

}
