/*
 * Rewrites an application jar so that each method with code first bumps a per-method counter, then
 * writes the new jar and a CSV that maps counter indices to method signatures. The constructor
 * runs the whole pipeline in a fixed order: load the file, read every entry into memory while
 * registering class bytes with a private Javassist pool, instrument each class, generate the
 * collector class, then drop the byte-array class paths. The collector is generated after
 * instrumentation because its counter array is sized from methodMap, which instrumentation fills.
 * Activity subclasses also get collector init and final-send calls in onCreate, onStart and
 * onDestroy, and these overrides are added when missing.
 */
package org.ralvilin.code.instrument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javassist.ByteArrayClassPath;
import javassist.CannotCompileException;
import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.SignatureAttribute;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.ralvilin.code.instrument.common.InstrumentationException;

public class BytecodeInstrumenter {

	private static final Logger logger = Logger.getLogger(BytecodeInstrumenter.class);
	/**
	 * Child of the default pool; with childFirstLookup set in the constructor, classes from the
	 * jar are found here before any copy the default pool can see.
	 */
	private ClassPool cp = new ClassPool(ClassPool.getDefault());
	/**
	 * Keyed by JarEntry object, so two entries with the same name can both be present;
	 * getInstrumentedBinary writes only the first one it meets for each name.
	 */
	private Map<JarEntry, byte[]> classes = new HashMap<JarEntry, byte[]>();
	/**
	 * Maps counter index to a line of the form "access returnType name(params);className"; indices
	 * are handed out as methodMap.size(), so they run 0..n-1 with no gaps.
	 */
	private Map<Integer, String> methodMap = new HashMap<Integer, String>();
	/**
	 * Entry names already stored in classes, so only the first entry with a given name is kept.
	 */
	private Set<String> entries = new HashSet<String>();
	/**
	 * Manifest returned by JarInputStream, or null when the input jar has none.
	 */
	private Manifest mf;
	/**
	 * 130 random bits printed in base 32, appended to the generated collector's class name so each
	 * run produces a distinct class name.
	 */
	private final String uid  = new BigInteger(130, new SecureRandom()).toString(32);
	private String projectName = null;
	/**
	 * Every ByteArrayClassPath appended to cp, kept so clearClassPaths can remove them afterwards.
	 */
	private Set<ClassPath> cps = new HashSet<ClassPath>();
	/**
	 * True selects a call to the synchronized increment method; false selects an inline array
	 * increment.
	 */
	private boolean synchronizedCall = true;
	private static String HELP = "Usage: \n"+
		" java -cp JInstrumenter.jar;ANDROID_JAR org.ralvilin.code.instrument.BytecodeInstrumenter application_jar project_name [output_name] [-synchronized]\n\n"+
		"  ANDROID_JAR:  android.jar and other jar files from Android SDK.\n"+
		"  application_jar:  application jar file.\n"+
		"  project_name   :  unique name.\n"+
		"  output_name    :  name of output jar file.\n"+
		"  -synchronized  :  thread save call numeration (slower).";
	
	public BytecodeInstrumenter(String fileName, String projectName, boolean synchronizedCall) 
			throws InstrumentationException {
		
		/* basic check the ANDROID_JAR parameter */
		try {
			// Passing false loads the class without running its static initializer; only its
			// presence on this class's loader is tested.
			Class.forName("android.app.Activity", false, this.getClass().getClassLoader());
			Class.forName("android.content.Context", false, this.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			System.err.println("The \"android.app.Activity\" or \"android.content.Context\" class not found in class path. "+
					 			"Please check the ANDROID_JAR parameter.");
			System.err.println(HELP);
			throw new InstrumentationException("The \"android.app.Activity\" or \"android.content.Context\" class not found in class path. "+ 
												"Please check the ANDROID_JAR parameter.", e);
		}
		
		this.projectName = projectName;
		this.synchronizedCall = synchronizedCall;
		// Makes cp search its own class paths before asking the parent default pool.
		cp.childFirstLookup = true;
		byte[] source = loadFile(fileName);
			mf = readContent(source);
		
		// Must run before generateCoverageCollector, since the size of the covered array comes
		// from the number of methods recorded here.
		instrumentAll();
		generateCoverageCollector(); 
		clearClassPaths();
	}

	/**
	 * Removes the in-memory class paths added by readContent from cp.
	 */
	private void clearClassPaths() {
		Iterator <ClassPath> iter = cps.iterator();
		while (iter.hasNext()) {
			ClassPath classPath = iter.next();
			cp.removeClassPath(classPath);
			ClassPool.getDefault().clearImportedPackages();
		}
	}

	/**
	 * Turns each ".class" entry name into a binary name, for example "com/a/B.class" into
	 * "com.a.B", loads it from cp and replaces the stored bytes with the instrumented ones. On an
	 * error it only logs, so that entry keeps its original bytes.
	 */
	private void instrumentAll() {
		Iterator<Map.Entry<JarEntry, byte[]>> classIter = classes.entrySet().iterator();
		while (classIter.hasNext()) {
			Map.Entry<JarEntry, byte[]> entry = classIter.next();
			if (!entry.getKey().isDirectory() && entry.getKey().getName().endsWith(".class")) {
				// Subtracting 6 removes ".class".
				String name = entry.getKey().getName().substring(0, entry.getKey().getName().length() - 6).replaceAll("/", ".");
				// The regex "\\\\" matches a single backslash, so names written with Windows
				// separators map to dots as well.
				name = name.replaceAll("\\\\", ".");
				try {
					CtClass clazz = cp.get(name);
					entry.setValue(instrumentClass(clazz));
				} catch (BadBytecode e) {
					logger.error(e);
				} catch (IOException e) {
					logger.error(e);
				} catch (NotFoundException e) {
					logger.error(e);
				}
			}
		}
	}


	/**
	 * Builds CoverageCollector_<uid> as a subclass of common.CoverageCollector, with a static
	 * int[] covered, a constructor that passes uid, projectName and covered to the superclass, and
	 * a static increment(int). It then adds the bytecode of the runtime support classes to the
	 * output entries. projectName is spliced into Java source, so it must be valid inside a string
	 * literal.
	 */
	private void generateCoverageCollector() throws InstrumentationException {
		try {
			CtClass clazz = cp.makeClass("org.ralvilin.code.instrument.CoverageCollector_"+uid, 
									cp.get("org.ralvilin.code.instrument.common.CoverageCollector"));
			CtClass intArrayClass = cp.get("int[]");
			CtField coveredField = new CtField(intArrayClass, "covered" ,clazz);
			coveredField.setModifiers(Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL);
			// The array gets one slot per recorded method; with 7 methods the instrumented code
			// uses indices 0 to 6.
			clazz.addField(coveredField, CtField.Initializer.byNewArray(intArrayClass, methodMap.size()));
			
			CtConstructor ctor = new CtConstructor(null , clazz);
			ctor.setBody("{super(\""+uid+"\",\""+projectName+"\",covered);}");
			clazz.addConstructor(ctor);
			
			CtConstructor classInitializer = clazz.makeClassInitializer();
			// The static initializer creates one collector instance when the class is first
			// initialized, such as on the first counter update from any instrumented method.
			classInitializer.setBody("{\nnew "+clazz.getName()+"();\n}");
			
			CtClass[] par = { CtClass.intType };
			CtMethod cmet = new CtMethod(CtClass.voidType, "increment", par, clazz);
			// Calls through the synchronized increment are serialized on the class.
			cmet.setModifiers(Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL | Modifier.SYNCHRONIZED);
			// $1 is Javassist's name for the first parameter, the method index.
			cmet.setBody("{covered[$1]++;}");
			clazz.addMethod(cmet);
			
			// The names listed here must match the nested and anonymous classes of
			// CoverageCollector, otherwise the rewritten app cannot load them at run time.
			classes.put(new JarEntry("org/ralvilin/code/instrument/common/InstrumentationException.class"), 
					cp.get("org.ralvilin.code.instrument.common.InstrumentationException").toBytecode());
			classes.put(new JarEntry("org/ralvilin/code/instrument/common/CoverageCollector.class"), 
					cp.get("org.ralvilin.code.instrument.common.CoverageCollector").toBytecode());
			classes.put(new JarEntry("org/ralvilin/code/instrument/common/CoverageCollector$1.class"), 
					cp.get("org.ralvilin.code.instrument.common.CoverageCollector$1").toBytecode());
			classes.put(new JarEntry("org/ralvilin/code/instrument/common/CoverageCollector$IncomingHandler.class"), 
					cp.get("org.ralvilin.code.instrument.common.CoverageCollector$IncomingHandler").toBytecode());
			classes.put(new JarEntry("org/ralvilin/code/instrument/CoverageCollector_"+uid+".class"), 
					cp.get("org.ralvilin.code.instrument.CoverageCollector_"+uid).toBytecode());
		} catch (NotFoundException e) {
			throw new InstrumentationException(e);
		} catch (CannotCompileException e) {
			throw new InstrumentationException(e);
		} catch (IOException e) {
			throw new InstrumentationException(e);
		}
	}

	/**
	 * Returns with the instrumented binary.
	 * 
	 * @return Binary array of the instrumented jar file.
	 * @throws InstrumentationException if the jar cannot be written
	 */
	public byte[] getInstrumentedBinary() throws InstrumentationException {
		try {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		JarOutputStream jos = null;
		// The manifest read from the input is written back this way, because JarInputStream
		// consumes it and never returns it as an entry.
		if (mf != null) {
			jos = new JarOutputStream(bout, mf);
		} else {
			jos = new JarOutputStream(bout);
		}
		
		Iterator<Map.Entry<JarEntry, byte[]>> iter = classes.entrySet().iterator();
		
		Set<String> names = new HashSet<String>();
		while (iter.hasNext()) {
			Map.Entry<JarEntry, byte[]> entry = iter.next();
			// Skips any name already written; JarOutputStream would throw on a duplicate entry
			// name.
			if (names.contains(entry.getKey().getName())) {
				continue;
			}
			// A fresh entry with only the name is used, so sizes and CRC copied from the input
			// entry are not checked against bytes that instrumentation has changed.
			jos.putNextEntry(new JarEntry(entry.getKey().getName()));
			jos.write(entry.getValue());
			jos.closeEntry();
			names.add(entry.getKey().getName());
		}

		jos.flush();
		// Closing writes the zip central directory; the bytes are only a complete jar after this.
		jos.close();
		
		return bout.toByteArray();
		} catch (IOException e) {
			throw new InstrumentationException(e);
		}
	}
	
	/**
	 * Produces one line per index, for example "0;public void run();com.a.B"; the lines follow
	 * HashMap iteration order.
	 */
	public String getMethodList() {
		StringBuffer result = new StringBuffer();
		for (Integer key : methodMap.keySet()) {
			result.append(key);
			result.append(";");
			result.append(methodMap.get(key));
			result.append("\n");
		}
		return result.toString();
	}

	/**
	 * Reads each entry's bytes in full, registers each class under its binary name with cp so
	 * Javassist can resolve it, and stores every entry, resources included, in classes. It returns
	 * the manifest.
	 */
	private Manifest readContent(byte[] content) throws InstrumentationException {
		try {
			JarInputStream jis = new JarInputStream(new ByteArrayInputStream(content));
			JarEntry entry = null;
			while ((entry = jis.getNextJarEntry()) != null) {
				// Read before the checks so that non-class entries are kept with their content
				// too.
				byte[] classContent = readFully(jis);
				
				if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
					String name = entry.getName().substring(0, entry.getName().length() - 6).replaceAll("/", ".");
					name = name.replaceAll("\\\\", ".");
					ClassPath newCp = new ByteArrayClassPath(name, classContent);
					cp.appendClassPath(newCp);
					cps.add(newCp);
				}

				if (!entries.contains(entry.getName())) {
					entries.add(entry.getName());
					classes.put(entry, classContent);
				}
				jis.closeEntry();
			}
			return jis.getManifest();
		} catch (IOException e) {
			throw new InstrumentationException(e);
		}
	}

	/**
	 * Reads the current entry until read returns -1, in 1024-byte chunks.
	 */
	private byte[] readFully(JarInputStream jis) throws IOException {
		byte[] buff = new byte[1024];
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int len = 0;
		while ((len = jis.read(buff)) >= 0) {
			bout.write(buff, 0, len);
		}
		return bout.toByteArray();
	}

	/**
	 * Inserts counter code at the start of each method that has code and records one methodMap
	 * line per method. NotFoundException and CannotCompileException are only printed, and the
	 * class file is written as it stands at that point.
	 */
	private byte[] instrumentClass(CtClass clazz) throws BadBytecode, IOException {
		ClassFile cf = clazz.getClassFile();
		// Add class reference to collector
		int collectorClassIndex = cf.getConstPool().addClassInfo("org.ralvilin.code.instrument.CoverageCollector_"+uid);
		cf.getConstPool().addFieldrefInfo(collectorClassIndex, "covered", "[I");
		
		List<MethodInfo> methods = cf.getMethods();
		try {
			boolean activityClass = false;
			boolean onCreate = false;
			boolean onDestroy = false;
			boolean onStart = false;
			
			CtClass androidActivity = null;
			
			// Walks up the superclass chain and stops at android.content.Context, or at null once
			// Object has no superclass. If android.app.Activity is passed, it is remembered as the
			// parameter type for the collector calls. A superclass missing from the pool throws
			// NotFoundException, which skips all the instrumentation below.
			CtClass androidContext = clazz;
			while (androidContext != null) {
				if (androidContext.getName().compareTo("android.app.Activity")==0) {
					activityClass = true;
					androidActivity = androidContext;
				}
				if (androidContext.getName().compareTo("android.content.Context")==0) {
					break;
				}
			    androidContext = androidContext.getSuperclass();
			}
			
			// Each method gets an index, including constructors, static initializers and methods
			// without code. The latter keep a zero counter, because no code is inserted into them.
			for (int i=0; i<methods.size(); i++) {
				
				// Generate code line
				int methodIndex = methodMap.size();
				
				int constIndex = cf.getConstPool().addIntegerInfo(methodIndex);
				// Sized for at most 4 operand-stack slots and no locals, which is what the inline
				// increment needs.
				Bytecode newCode = new Bytecode(cf.getConstPool(), 4, 0);
				
				MethodInfo method = methods.get(i);
				
				// Generate method mapping line
				SignatureAttribute.MethodSignature msig = SignatureAttribute.toMethodSignature(method.getDescriptor());
				StringBuffer methodHeader = new StringBuffer();
				// Generate access code
				switch (method.getAccessFlags() & (AccessFlag.PRIVATE | AccessFlag.PUBLIC | AccessFlag.PROTECTED)) 
				{
				case AccessFlag.PRIVATE:
					methodHeader.append("private ");
					break;
				case AccessFlag.PUBLIC:
					methodHeader.append("public ");
					break;
				case AccessFlag.PROTECTED:
					methodHeader.append("protected ");
					break;
				default:
				}
				
				methodHeader.append(msig.getReturnType().toString());
				methodHeader.append(" ");
				methodHeader.append(method.getName());
				methodHeader.append("(");
				SignatureAttribute.Type[] parameters = msig.getParameterTypes();
				for (int id = 0; id<parameters.length; id++) {
					methodHeader.append(parameters[id].toString());
					if (id < parameters.length -1) {
						methodHeader.append(", ");
					}
				}
				methodHeader.append(")");
				methodHeader.append(";");
				// A constructor shows up under its bytecode name, for example "public void
				// <init>(int);com.a.B".
				methodHeader.append(clazz.getName());
				
				methodMap.put(methodIndex, methodHeader.toString());
				
				// Synchronized mode pushes the index and calls increment(int). Inline mode runs
				// getstatic covered, ldc index, dup2, iaload, iconst_1, iadd, iastore. That is a
				// read-modify-write without a lock, so concurrent calls can lose counts.
				if (synchronizedCall) {
					newCode.addLdc(constIndex);
					CtClass[] par = { CtClass.intType };
					newCode.addInvokestatic("org.ralvilin.code.instrument.CoverageCollector_"+uid, "increment" , 
							Descriptor.ofMethod( CtClass.voidType, par ));
				} else {
					// Create access to static coverage variable
					newCode.addGetstatic("org.ralvilin.code.instrument.CoverageCollector_"+uid, "covered", "[I");
					// Load the method index
					newCode.addLdc(constIndex);
					// Increment coverage for methodMap index
					newCode.add(Bytecode.DUP2);
					// Before this load the stack holds array, index, array, index, which is the
					// 4-slot peak.
					newCode.add(Bytecode.IALOAD);
					newCode.addIconst(1);
					newCode.add(Bytecode.IADD);
					newCode.add(Bytecode.IASTORE);
				}
				
				// Matches by name only, so every overload named onCreate gets the call. It pushes
				// this and calls the static init(Activity).
				if (activityClass && method.getName().compareTo("onCreate") == 0 && androidActivity != null) {
					onCreate = true;
					newCode.add(Bytecode.ALOAD_0);
					CtClass[] par = { androidActivity };
					newCode.addInvokestatic("org.ralvilin.code.instrument.CoverageCollector_"+uid, "init" , 
							Descriptor.ofMethod( CtClass.voidType, par ));
				}
				if (activityClass && method.getName().compareTo("onDestroy") == 0 && androidActivity != null) {
					onDestroy = true;
					newCode.add(Bytecode.ALOAD_0);
					CtClass[] par = { androidActivity };
					newCode.addInvokestatic("org.ralvilin.code.instrument.CoverageCollector_"+uid, "sendFinalCoverageData" , 
							Descriptor.ofMethod( CtClass.voidType, par ));
				}
				// onStart also calls init, the same call that onCreate makes.
				if (activityClass && method.getName().compareTo("onStart") == 0 && androidActivity != null) {
					onStart = true;
					newCode.add(Bytecode.ALOAD_0);
					CtClass[] par = { androidActivity };
					newCode.addInvokestatic("org.ralvilin.code.instrument.CoverageCollector_"+uid, "init" , 
							Descriptor.ofMethod( CtClass.voidType, par ));
				}
				
				// Abstract and native methods have no code attribute and are left untouched.
				CodeAttribute code = method.getCodeAttribute();
				if (code != null) {
					CodeIterator iter = code.iterator();
					
					// In a constructor the counter goes after the super() or this() call, since
					// the object may not be used before it.
					if (method.isConstructor()) {
						iter.skipConstructor();
						iter.insert(newCode.get());
					} else {
						iter.insert(0, newCode.get());
					}
					
					// The inserted code runs on an empty stack and peaks at 4, so at least 4 is
					// guaranteed.
					code.setMaxStack(code.getMaxStack() < 4 ? 4 : code.getMaxStack());
					method.setCodeAttribute(code);
				}
			}
			
			
			// Adds an override that calls super.onCreate and inserts init at its start. Methods
			// added here get no counter index.
			if (activityClass && !onCreate) {
				CtMethod cmet = CtNewMethod.make("protected void onCreate(android.os.Bundle savedInstanceState){super.onCreate(savedInstanceState);}", clazz);
				Bytecode newCode = new Bytecode(cf.getConstPool(), 2, 0);
				newCode.add(Bytecode.ALOAD_0);
				CtClass[] par = { androidActivity };
				newCode.addInvokestatic("org.ralvilin.code.instrument.CoverageCollector_"+uid, "init" , 
						Descriptor.ofMethod( CtClass.voidType, par ));
				CodeAttribute code = cmet.getMethodInfo().getCodeAttribute();
				CodeIterator iter = code.iterator();
				iter.insert(newCode.get());
				code.setMaxStack(code.getMaxStack() < 2 ? 2 : code.getMaxStack());
				
				cmet.getMethodInfo().setCodeAttribute(code);
				
				clazz.addMethod(cmet);
				clazz.rebuildClassFile();
			}
			// Adds an onStart override that calls init first, the same way as onCreate above.
			if (activityClass && !onStart) {
				CtMethod cmet = CtNewMethod.make("protected void onStart(){super.onStart();}", clazz);
				Bytecode newCode = new Bytecode(cf.getConstPool(), 2, 0);
				newCode.add(Bytecode.ALOAD_0);
				CtClass[] par = { androidActivity };
				newCode.addInvokestatic("org.ralvilin.code.instrument.CoverageCollector_"+uid, "init" , 
						Descriptor.ofMethod( CtClass.voidType, par ));
				CodeAttribute code = cmet.getMethodInfo().getCodeAttribute();
				CodeIterator iter = code.iterator();
				iter.insert(newCode.get());
				code.setMaxStack(code.getMaxStack() < 2 ? 2 : code.getMaxStack());
				
				cmet.getMethodInfo().setCodeAttribute(code);
				
				clazz.addMethod(cmet);
				clazz.rebuildClassFile();
			}
			// Adds an onDestroy override that calls sendFinalCoverageData before super.onDestroy.
			if (activityClass && !onDestroy) {
				CtMethod cmet = CtNewMethod.make("protected void onDestroy(){super.onDestroy();}", clazz);
				Bytecode newCode = new Bytecode(cf.getConstPool(), 2, 0);
				newCode.add(Bytecode.ALOAD_0);
				CtClass[] par = { androidActivity };
				newCode.addInvokestatic("org.ralvilin.code.instrument.CoverageCollector_"+uid, "sendFinalCoverageData" , 
						Descriptor.ofMethod( CtClass.voidType, par ));
				CodeAttribute code = cmet.getMethodInfo().getCodeAttribute();
				CodeIterator iter = code.iterator();
				iter.insert(newCode.get());
				code.setMaxStack(code.getMaxStack() < 2 ? 2 : code.getMaxStack());
				
				cmet.getMethodInfo().setCodeAttribute(code);
				
				clazz.addMethod(cmet);
				clazz.rebuildClassFile();
			}
		} catch (NotFoundException e) {
			e.printStackTrace();
		} catch (CannotCompileException e) {
			e.printStackTrace();
		}
	
		// The serialized ClassFile becomes the new bytes of this class's jar entry.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		cf.write(new DataOutputStream(bout));
		
		return bout.toByteArray();
	}
	
	/**
	 * Reads a whole file into one array sized from File.length(). Files over Integer.MAX_VALUE
	 * bytes are rejected, and a stream that ends before the array is full raises an error. A
	 * zero-length file gives an empty array.
	 */
	public static byte[] loadFile(String fname) throws InstrumentationException {
		try (InputStream is = new FileInputStream(fname)) {
		    File file = new File(fname);
		    long length = file.length();
	
		    if (length > Integer.MAX_VALUE) {
		        throw new InstrumentationException("File too large");
		    }
	
		    byte[] bytes = new byte[(int) length];
		    
		    int offset = 0;
		    int numRead = 0;
		    while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
		        offset += numRead;
		    }
	
		    if (offset < bytes.length) {
		        throw new InstrumentationException("Could not completely read file " + file.getName());
		    }
	
		    return bytes;
		} catch (IOException e) {
			throw new InstrumentationException(e);
		}
	}
	
	/**
	 * Writes the jar first, then the CSV, whose first line is "ProjectName;<name>" followed by
	 * getMethodList.
	 */
	private void writeFile(String outputName, String methodCsvName) throws InstrumentationException {
		try {
			try (OutputStream os = new FileOutputStream(outputName)) {
				os.write(getInstrumentedBinary());
			}
			try (FileWriter csv = new FileWriter(methodCsvName)) {
				csv.write("ProjectName;"+projectName+"\n");
				csv.write(getMethodList());
			}
		} catch (IOException e) {
			throw new InstrumentationException(e);
		}
	}
	
	/**
	 * Accepts 2 to 4 arguments and prints the help text otherwise. The flag is found at any
	 * position after the first argument.
	 */
	public static void main(String[] args) throws InstrumentationException {
		BasicConfigurator.configure();
		BytecodeInstrumenter instrumenter = null;
		
		String out = "";
		String methods = "";
		
		if (args.length>1 && args.length<=4) {
			String in = new File(args[0]).getPath();
			int idx = in.lastIndexOf(".");
			// If the last dot comes before the last separator, or there is no dot, the suffix is
			// added at the end: "dir.v1/app" becomes "dir.v1/app_instrumented".
			if (idx <= in.lastIndexOf(File.separator)) {
				idx = in.length();
			}
			boolean synchronizedOption = false;
			
			for (int i = 1; i < args.length; i++) {
				if (args[i].compareTo("-synchronized") == 0) {
					synchronizedOption = true;
					break;
				}
			}
			instrumenter = new BytecodeInstrumenter(args[0], args[1], synchronizedOption);
			
			// For example, "app.jar" becomes "app_instrumented.jar", unless output_name is given.
			out = in.substring(0, idx)+"_instrumented"+in.substring(idx);
			// The third argument names the output unless it is the flag. A fourth argument only
			// matters if it is "-synchronized".
			if (args.length > 2 && args[2].compareTo("-synchronized") != 0) {
				out = args[2];
			}
			
			// The CSV goes in the output's directory: output "build/app_instrumented.jar" with
			// project "demo" gives "build/demo_methods.csv".
			int idx1 = out.lastIndexOf(System.getProperty("file.separator"));
			methods = (idx1 >= 0) ? out.substring(0, idx1+1) : "";
			methods += args[1]+"_methods.csv";
			instrumenter.writeFile(out, methods);
		} else {
			System.out.println(HELP);
		}
	}
}
