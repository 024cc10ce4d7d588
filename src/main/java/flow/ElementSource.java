package flow;

public class ElementSource {
    public void iterator() { }
}
