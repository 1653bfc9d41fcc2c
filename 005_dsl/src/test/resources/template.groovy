form "Person"
