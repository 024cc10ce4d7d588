package ws.cysano.im.model.contacts;

/**
 * One row of a choose list: a circle (isCircle) or a friend, held in bean.
 */
public class ChooseBean {
    public boolean isCircle;
    public Object bean;

    public ChooseBean(boolean isCircle, Object bean) {
        this.isCircle = isCircle;
        this.bean = bean;
    }
}
