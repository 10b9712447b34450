package net.minecraft.client;

/** Stand-in for one option of the options screen; a change is printed. */
public final class OptionInstance<T> {
    private final String name;
    private T value;

    public OptionInstance(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
        System.out.println("[Options] " + name + ": " + value);
    }
}
