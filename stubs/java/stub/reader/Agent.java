package stub.reader;

/**
 * Reader stand-in (not the real reader): the entry point of stubs.jar as a Java agent.
 * It does nothing; being an agent puts the stand-in's classes on the system class path
 * of `java -jar CardReaderApp.jar`, where the java.security override finds ReaderProvider.
 */
public class Agent {
	public static void premain(String args) {
	}
}
