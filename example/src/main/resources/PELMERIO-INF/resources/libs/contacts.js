// The example's page: its title in the user's language, then the contacts of its JSON database.
async function load(path) {
	return (await fetch(path, { credentials: 'same-origin' })).json();
}
window.addEventListener('load', async () => {
	const messages = await load('.pelmerio-i18n/com.pelmerio.domino.example.messages');
	document.querySelector('h1').textContent = messages.title;
	const list = document.getElementById('contacts');
	for(const doc of await load('.pelmerio-jstore/databases/Contacts/stores/_default/documents')) {
		const item = document.createElement('li');
		item.textContent = [doc.json.firstname, doc.json.lastname].join(' ');
		list.appendChild(item);
	}
});
