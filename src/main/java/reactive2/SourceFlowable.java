package reactive2;

public abstract class SourceFlowable {
}
