package tw.com.ralvotra.renberio;

public class SyImageBook<T> extends SyBook<T> {
	public SyImageBook(int encryptMode) {
		super(encryptMode);
	}

	@Override
	protected T getT() {
		return null;
	}
	
	public SyItem getData(String name) {
		SyItem data = null;
		return data;
	}
}
