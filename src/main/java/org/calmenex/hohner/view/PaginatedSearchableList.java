/*
 * Shows a search field above a paginated table and leaves the data to subclasses through getItems,
 * getItemsCount, processDeleteRequest and fillTable. Each search-text change or deletion calls
 * updateSearch, which counts the matches, replaces the Pagination control and lets its page
 * factory build a fresh table for each page through getPage. The selected item is shared state: it
 * is cleared on every search and page build, and set by table selection, a double click or Enter,
 * with callbacks told each time. Delete removes the focused item, and Ctrl then F moves focus to
 * the search field.
 */
package org.calmenex.hohner.view;

import com.google.common.io.Resources;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public abstract class PaginatedSearchableList<T> extends VBox {

	private TextField searchField;
	private Pagination pagination;

	private int numItems=0;
	private int itemsPerPage=8;
	protected boolean scrollable=false;
	protected TableView<T> table;

	private T selectedItem;
	private Callback<Void,Void> selectedItemChangedCallback;
	private Callback<Void,Void> itemDoubleClick;
	
	/**
	 * Progress of the Ctrl-then-F combo: 0 is idle, 1 means Ctrl was pressed, and reaching 2
	 * focuses the search field and resets to 0.
	 */
	private int ctrlFComboNumKeysPressed=0;

	protected abstract List<T> getItems(int from,int num,String name);
	protected abstract int getItemsCount(String name);
	protected abstract void processDeleteRequest(T m);
	protected abstract void fillTable();

	
	/**
	 * The search is rebuilt on the same page after the subclass deletes, so the item count and
	 * page count reflect the removal.
	 */
	public void delete(T m) {  
		processDeleteRequest( m);			
		updateSearch(searchField.getText(), pagination.getCurrentPageIndex());

	}

	/**
	 * With 20 items per page, 45 matches give 3 pages instead of the 6 that the default of 8
	 * gives, so the page size must be set before searching again.
	 */
	public PaginatedSearchableList(int itemsPerPage) {
		this();
		this.itemsPerPage=itemsPerPage;
		// this() searched with the default page size.
		updateSearch(searchField.getText(), 0);
	}

	public T getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItemChangedCallback(
			Callback<Void, Void> selectedItemChangedCallback) {
		this.selectedItemChangedCallback = selectedItemChangedCallback;
	}

	/**
	 * Called by the Pagination page factory, this builds a new table for each page it shows; page
	 * 2 with 8 items per page asks the subclass for rows 16 to 23.
	 */
	public Node getPage(Integer pageIndex) {

		int startRow=itemsPerPage*pageIndex;		
		List<T> items=getItems(startRow,itemsPerPage,searchField.getText().isEmpty()?"":searchField.getText());
		
		table = new TableView<T>();
		table.setFocusTraversable(true);
		table.setOnKeyPressed((event) -> {
			T focusedItem=null;
			
			// Ctrl followed by F moves the focus to the search field
			if(event.getCode()==KeyCode.CONTROL && ctrlFComboNumKeysPressed==0)
				ctrlFComboNumKeysPressed++;
			else if(event.getCode()==KeyCode.F && ctrlFComboNumKeysPressed==1)
				ctrlFComboNumKeysPressed++;
			else
				ctrlFComboNumKeysPressed=0;
			
			if(ctrlFComboNumKeysPressed==2) {
				searchField.requestFocus();
				ctrlFComboNumKeysPressed=0;
			}
			
			// A key event can target a row, which yields its item unless the row is empty, or the
			// table itself, which yields its current selection.
			if(event.getTarget() instanceof TableRow ) {
				TableRow<T> tr=(TableRow<T>)event.getTarget();
				if(!tr.isEmpty())
					focusedItem= tr.getItem();
			}
			
			if(event.getTarget() instanceof TableView) 
				focusedItem=table.getSelectionModel().getSelectedItem();
			
				
			if( focusedItem!=null &&  event.getCode()==KeyCode.DELETE) {
				delete(focusedItem);
			}
			if(focusedItem!=null && event.getCode()==KeyCode.ENTER) {
				selectedItem=focusedItem;
				if(getItemDoubleClick()!=null)
					getItemDoubleClick().call(null);
			}
		});
		
		table.setPrefHeight(35*itemsPerPage);
		// Any key release resets the combo, so Ctrl must still be held when F is pressed.
		table.setOnKeyReleased((event)->ctrlFComboNumKeysPressed=0);
		
		table.setRowFactory(tv -> {
	        TableRow<T> row = new TableRow<>();
	        row.setOnMouseClicked(event -> {
	            if ((event.getClickCount() == 2) && (!row.isEmpty()) ) {
	                selectedItem = row.getItem();
	                if(getItemDoubleClick()!=null)
						getItemDoubleClick().call(null);
	            }
	        });
	        return row ;
	    });
		
		table.setPlaceholder(new Label("No configurations found"));
		fillTable();
		// With no matches the table keeps its empty default list and shows the placeholder.
		if(items.size()>0)
			table.setItems(FXCollections.observableArrayList(items));
		
		// The new table starts with nothing selected, so listeners are told the previous selection
		// is gone.
		selectedItem=null;
		if(selectedItemChangedCallback!=null)
			selectedItemChangedCallback.call(null);

		table.getSelectionModel().selectedItemProperty().addListener((ChangeListener<T>) (observable, oldValue, newValue) -> {
			selectedItem=newValue;
			if(selectedItemChangedCallback!=null)
				selectedItemChangedCallback.call(null);
		});


		table.setPrefSize(-1,-1);				
		
		Node n=table;
		if(scrollable) {
			ScrollPane scroll=new ScrollPane(table);
			scroll.setPrefSize(-1, -1);
			n=scroll;
		}
		
		return n;
	}

	public void updateSearch(String input, int currentPage) {
		numItems = getItemsCount(input);
		// For example, 17 matches at 8 per page give ceil(2.125) = 3 pages, and zero matches still
		// get one page so the placeholder can show.
		int count = ((int) Math.ceil(numItems / (itemsPerPage * 1.0)));
		if (count == 0)
			count = 1;

		// The old Pagination is discarded, and the new one's factory queries again with the
		// current filter.
		if(pagination!=null)
			getChildren().remove(pagination);
		
		selectedItem = null;
		pagination = new Pagination();
		pagination.setFocusTraversable(true);
		pagination.setPageFactory(new Callback<Integer, Node>() {

			@Override
			public Node call(Integer pageIndex) {
				
				return getPage(pageIndex);
			}
		});
		getChildren().add(pagination);
		pagination.setPageCount(count);
		pagination.setCurrentPageIndex(currentPage <= count ? currentPage
				: currentPage - 1);


	}


	public PaginatedSearchableList() {

		setPadding(new Insets(20, 10, 10, 10));

		StackPane searchBox=new StackPane();
		searchBox.setAlignment(Pos.CENTER_RIGHT);
		searchBox.setMaxWidth(Double.MAX_VALUE);

		searchField = new TextField();
		searchField.setFocusTraversable(true);
		searchField.setPromptText("Configuration name");
		searchBox.getChildren().add(searchField);
		// Every edit of the text restarts the results at the first page.
		searchField.textProperty().addListener(
				(ChangeListener<String>) (observable, oldValue,
						newValue) -> {
							updateSearch(newValue, 0) ;
							if(selectedItemChangedCallback!=null)
								selectedItemChangedCallback.call(null);
						});

		// The icon is loaded from the classpath and overlaid at the right end of the field by the
		// StackPane.
		ImageView searchIcon=new ImageView( Resources.getResource("images/icono_search.png").toString());
		searchBox.getChildren().add(searchIcon);
		searchIcon.setFitHeight(15);
		searchIcon.setFitWidth(15);
		StackPane.setMargin(searchIcon, new Insets(0,10,0,0));	
		
		getChildren().add(searchBox);
		// The initial search passes an empty filter at page 0.
		updateSearch("", 0);
		
	}

	public Callback<Void, Void> getItemDoubleClick() {
		return itemDoubleClick;
	}

	public void setItemDoubleClick(Callback<Void, Void> itemDoubleClick) {
		this.itemDoubleClick = itemDoubleClick;
	}
	
}
