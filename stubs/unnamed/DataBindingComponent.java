// Stand-in for the data-binding runtime's DataBindingComponent (not served as a library): the
// component handed to the generated bindings; the app has no binding adapters, so it is empty.
package unnamed;

public interface DataBindingComponent {
}
