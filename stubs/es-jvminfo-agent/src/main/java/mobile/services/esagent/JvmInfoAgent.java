/*
 * Java agent for Elasticsearch 1.x on Java 9 and later. The static init of
 * org.elasticsearch.monitor.jvm.JvmInfo asks RuntimeMXBean.getBootClassPath(), which throws
 * UnsupportedOperationException since Java 9, so no node can start. When that class loads, this agent
 * rewrites each such call to drop the bean and give "" instead (no boot class path on these JVMs).
 * Pass it as -javaagent:es-jvminfo-agent.jar to every JVM that starts a node.
 */
package mobile.services.esagent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class JvmInfoAgent implements ClassFileTransformer {

	static final String JVM_INFO = "org/elasticsearch/monitor/jvm/JvmInfo";

	public static void premain(String args, Instrumentation instrumentation) {
		instrumentation.addTransformer(new JvmInfoAgent());
	}

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) {
		if (!JVM_INFO.equals(className)) {
			return null;
		}
		ClassReader reader = new ClassReader(classfileBuffer);
		ClassWriter writer = new ClassWriter(reader, 0);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String method, String methodDescriptor, boolean isInterface) {
						if ("java/lang/management/RuntimeMXBean".equals(owner) && "getBootClassPath".equals(method)) {
							// same stack effect: the bean is taken off, a String is put on
							super.visitInsn(Opcodes.POP);
							super.visitLdcInsn("");
						} else {
							super.visitMethodInsn(opcode, owner, method, methodDescriptor, isInterface);
						}
					}
				};
			}
		}, 0);
		return writer.toByteArray();
	}
}
